/*
 * Serves XML-RPC calls: a request whose path starts with the prefix is parsed by SAX into a method
 * name and a parameter list, the call is run on the given Instance, and the result or a fault is
 * written back as a methodResponse. Parsing is a table-driven state machine. The states table
 * lists, for each element, the child elements it accepts. SAXHandler keeps a stack of StackInfo
 * frames whose obj fields carry partly built values up to their parents as elements close.
 * Responses are built by writeValue and writeVariant, which recurse through lists, maps, arrays
 * and DOM nodes, and any exception ends in doFault.
 */
package org.draretec.labrador.xmlrpc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringBufferInputStream;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.draretec.labrador.Handler;
import org.draretec.labrador.Instance;
import org.draretec.labrador.Request;
import org.draretec.labrador.RequestException;
import org.draretec.labrador.Response;
import org.draretec.labrador.types.ArrayConversions;
import org.draretec.labrador.types.Types;
import org.draretec.labrador.types.Variant;
import org.draretec.labrador.util.Base64;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public final class XMLRPCHandler implements Handler {
    private static final String PREFIX = "/xmlrpc/";

    /**
     * Shared formatter that both parses request dates and formats response dates. The pattern is a
     * four-digit year, month and day, a literal T, then 24-hour time with seconds. US symbols keep
     * the output independent of the default locale.
     */
    private static final SimpleDateFormat IDF = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss", new DateFormatSymbols(Locale.US));

    /**
     * State ids; each id is also the index of its entry in the states table.
     */
    private static final int STATE_INVALID = 0;
    private static final int STATE_FAULT = 1;
    private static final int STATE_START = 2;
    private static final int STATE_METHOD_CALL = 3;
    private static final int STATE_METHOD_NAME = 4;
    private static final int STATE_MEMBER = 5;
    private static final int STATE_NAME = 6;
    private static final int STATE_VALUE = 7;
    private static final int STATE_PARAMS = 8;
    private static final int STATE_PARAM = 9;
    private static final int STATE_DATA = 10;
    private static final int STATE_I4 = 11;
    private static final int STATE_INT = 12;
    private static final int STATE_BOOLEAN = 13;
    private static final int STATE_STRING = 14;
    private static final int STATE_DOUBLE = 15;
    private static final int STATE_DATETIME = 16;
    private static final int STATE_BASE64 = 17;
    private static final int STATE_STRUCT = 18;
    private static final int STATE_ARRAY = 19;
    private static final int STATE_PCDATA = 20;

    /**
     * One entry of the parser state table: the state id, the element tag that enters it (null for
     * pseudo-states), and the ids of the states allowed directly inside it. A child list
     * containing STATE_PCDATA means the element may hold text.
     */
    private static class State {
        public int id;
        public String element;
        public int[] states;
        public State(int id, String element, int[] states) {
            this.id = id;
            this.element = element;
            this.states = states;
        }
        public State(int id, int[] states) {
            this.id = id;
            this.states = states;
        }
        public State(int id, String element) {
            this.id = id;
            this.element = element;
        }
        public State(int id) {
            this.id = id;
        }
    }

    /**
     * Indexed by state id, so the entry order must match the STATE_ constants, because
     * startElement and characters look entries up with states[info.state]. A new state must go at
     * the index equal to its id.
     */
    private static final State[] states = {
/* 0*/        new State(STATE_INVALID), // Invalid
/* 1*/        new State(STATE_FAULT), // Fault
/* 2*/        new State(STATE_START, new int[] {STATE_METHOD_CALL}), // Start
/* 3*/        new State(STATE_METHOD_CALL, "methodCall", new int[] {STATE_METHOD_NAME, STATE_PARAMS}),
/* 4*/        new State(STATE_METHOD_NAME, "methodName", new int[] {STATE_PCDATA}),
/* 5*/        new State(STATE_MEMBER, "member", new int[] {STATE_NAME, STATE_VALUE}),
/* 6*/        new State(STATE_NAME, "name", new int[] {STATE_PCDATA}),
/* 7*/        new State(STATE_VALUE, "value", new int[] {STATE_I4, STATE_INT, STATE_BOOLEAN, STATE_STRING, STATE_DOUBLE, STATE_DATETIME, STATE_BASE64, STATE_STRUCT, STATE_ARRAY, STATE_PCDATA}),
/* 8*/        new State(STATE_PARAMS, "params", new int[] {STATE_PARAM}),
/* 9*/        new State(STATE_PARAM, "param", new int[] {STATE_VALUE}),
/*10*/        new State(STATE_DATA, "data", new int[] {STATE_VALUE}),
/*11*/        new State(STATE_I4, "i4", new int[] {STATE_PCDATA}),
/*12*/        new State(STATE_INT, "int", new int[] {STATE_PCDATA}),
/*13*/        new State(STATE_BOOLEAN, "boolean", new int[] {STATE_PCDATA}),
/*14*/        new State(STATE_STRING, "string", new int[] {STATE_PCDATA}),
/*15*/        new State(STATE_DOUBLE, "double", new int[] {STATE_PCDATA}),
/*16*/        new State(STATE_DATETIME, "dateTime.iso8601", new int[] {STATE_PCDATA}),
/*17*/        new State(STATE_BASE64, "base64", new int[] {STATE_PCDATA}),
/*18*/        new State(STATE_STRUCT, "struct", new int[] {STATE_MEMBER}),
/*19*/        new State(STATE_ARRAY, "array", new int[] {STATE_DATA}),
/*20*/        new State(STATE_PCDATA)
    };

    /**
     * Created once in the constructor and reused for every request.
     */
    private SAXParserFactory spf;
    private SAXParser sp;

    /**
     * Collects one struct member while it is parsed. name is filled when the name element closes
     * and value when the enclosing value closes; then the pair is put into the struct's map.
     */
    private class NameValue {
        public String name;
        public Object value;
    }

    /**
     * Parser stack frame. state is the state id and obj is the value being built or the one handed
     * up by the last closed child. sb holds the text of a PCDATA frame and is created on its first
     * characters call.
     */
    private class StackInfo {
        public int state;
        public Object obj;
        public StringBuffer sb;

        public StackInfo(int state) {
            this.state = state;
        }

        public StackInfo(int state, Object obj) {
            this.state = state;
            this.obj = obj;
        }
    }

    public XMLRPCHandler() {
            try {
                spf = SAXParserFactory.newInstance();
                try {
                    // Turns off external general entities, external parameter entities and
                    // external DTD loading. The first feature the parser rejects skips the
                    // remaining calls, and those features keep the parser's defaults.
                    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                } catch (Exception e) {
                    // the parser does not support these features
                }
                sp = spf.newSAXParser();
            } catch (Exception e) {
                // The handler cannot work without a parser, so any failure to build the factory or
                // the parser prints the trace and exits the JVM.
                e.printStackTrace();
                System.exit(1);
            }
    }

    public boolean isRequestValid(Request request) {
        // Accepts only requests that have a body and whose path begins with the prefix.
        return request.hasContent() && request.getPath().startsWith(PREFIX);
    }

    public String getInstanceID(Request request) {
        // Keeps the slash that ends the prefix: the path "/xmlrpc/calc" gives "/calc", and exactly
        // "/xmlrpc/" gives "/".
        return request.getPath().substring(PREFIX.length() - 1);
    }

    public void processRequest(Request request, Response response, Instance instance) throws RequestException {
        try {
            // Each request gets its own SAXHandler, which holds all parse state for that request.
            sp.parse(new InputSource(request.getReader()), new SAXHandler(request, response, instance));
        } catch (Exception e) {
            // Any exception from parsing or from the handler becomes a fault carrying the
            // exception message, which can be null.
            doFault(response, e.getMessage());
        }
    }

    /**
     * Writes a complete fault response: a struct with faultCode 500 and faultString set to the
     * message. It then closes both the writer and the response.
     */
    private void doFault(Response response, String message) {
        PrintWriter writer = new PrintWriter(response.getWriter());
        writer.println("<?xml version=\"1.0\"?>");
        writer.println("<methodResponse><fault>");

        Map map = new HashMap();
        map.put("faultCode", new Integer(500));
        map.put("faultString", message);
        writeVariant(writer, new Variant(map));

        writer.println("</fault></methodResponse>");
        writer.close();
        response.close();
    }

    /**
     * Escapes only the two characters that element content requires; everything else, quotes
     * included, is copied in runs. start is the first uncopied index. For "a<b" it writes "a",
     * then the escape, then "b" after the loop.
     */
    private void writeEscapedString(PrintWriter writer, String value) {
        char[] chars = value.toCharArray();
        int start = 0;
        int i = 0;
        for (i = 0; i < chars.length; i++) {
            switch (chars[i]) {
                case '<':
                    if (start < i) {
                        writer.write(chars, start, i - start);
                    }
                    writer.print("&lt;");
                    start = i + 1;
                    break;
                case '&':
                    if (start < i) {
                        writer.write(chars, start, i - start);
                    }
                    writer.print("&amp;");
                    start = i + 1;
                    break;
            }
        }
        // After the loop i equals chars.length, so this flushes the trailing run.
        if (start < i) {
            writer.write(chars, start, i - start);
        }
    }

    private void writeValue(PrintWriter writer, Object obj) {
        // Java arrays go through writeArray; every other object, null included, is wrapped in a
        // Variant and dispatched on its type code.
        if (obj != null && obj.getClass().isArray()) {
            writeArray(writer, obj);
        } else {
            writeVariant(writer, new Variant(obj));
        }
    }

    private void writeArray(PrintWriter writer, Object obj) {
        int type = Types.typeOf(obj);
        // byte arrays are sent as base64
        if (type == 2) {
            try {
                byte[] bytes = (byte[])obj;
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                // The size is only an initial capacity estimate for the encoded output.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.length * 4/3);
                Base64.encode(bais, baos);
                writer.println("<value><base64>");
                writer.println(new String(baos.toByteArray()));
                writer.println("</base64></value>");
            } catch (Exception e) {
                // On an encoding error the trace is printed and no value element is written for
                // this array.
                e.printStackTrace();
            }
        } else {
            List list = ArrayConversions.toList(obj);
            writeVariant(writer, new Variant(list));
        }
    }

    /**
     * Emits one value element per Variant and picks the tag from its type code; a code with no
     * case writes an empty value element. Lists and maps recurse through writeVariant and
     * writeValue, so nested structures are written depth-first.
     */
    private void writeVariant(PrintWriter writer, Variant var) {
        if (var.isNull()) {
            writer.println("<value><nil/></value>");
            return;
        } else {
            writer.println("<value>");
            switch (var.getType()) {
                case -1:
                case 0:
                    writer.println("<nil/>");
                    break;

                case 1:
                    // Writes booleans as 1 or 0, the same digits endElement reads back.
                    writer.println("<boolean>" + (var.getBoolean() ? "1" : "0") + "</boolean>");
                    break;

                case 2:
                case 4:
                case 5:
                    writer.println("<i4>" + var.toString() + "</i4>");
                    break;

                case 3:
                case 11:
                    writer.print("<string>");
                    writeEscapedString(writer, var.toString());
                    writer.println("</string>");
                    break;

                case 6:
                    writer.println("<int>" + var.toString() + "</int>");
                    break;

                case 7:
                case 8:
                    writer.println("<double>" + var.toString() + "</double>");
                    break;

                case 10:
                    // The wrapped object is dispatched again through writeValue, so an array held
                    // in a Variant reaches writeArray.
                    writeValue(writer, var.getObject());
                    break;

                case 16:
                    writer.println("<array><data>");
                    List list = var.getList();
                    Iterator i = list.iterator();
                    while (i.hasNext()) {
                        writeValue(writer, i.next());
                    }
                    writer.println("</data></array>");
                    break;

                case 15:
                    // Member order follows the map's key iteration, which for a HashMap is
                    // unspecified. Names are escaped, and values go through writeValue so arrays
                    // are handled.
                    writer.println("<struct>");
                    Map map = var.getMap();
                    Iterator j = map.keySet().iterator();
                    while (j.hasNext()) {
                        writer.println("<member>");
                        Object name = j.next();
                        writer.print("<name>");
                        writeEscapedString(writer, name.toString());
                        writer.println("</name>");
                        writeValue(writer, map.get(name));
                        writer.println("</member>");
                    }
                    writer.println("</struct>");
                    break;

                case 17:
                    writer.print("<dateTime.iso8601>");
                    // Uses the same pattern that endElement parses.
                    writer.print(IDF.format(var.getDate()));
                    writer.println("</dateTime.iso8601>");
                    break;

                case 12:
                case 13:
                case 14:
                    writer.println("<string>");
                    try {
                        // The object is cast to a DOM Node and serialised by XMLDocWriter inside a
                        // string element. A failure prints the trace and leaves whatever was
                        // already written inside the element.
                        XMLDocWriter.write((Node)var.getObject(), writer);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    writer.println();
                    writer.println("</string>");
                    break;
            }
        }
        writer.println("</value>");
    }

    /**
     * Receives the SAX events for one request and rebuilds the call. info is the current frame and
     * stack holds the frames that enclose it. Starting an accepted element pushes info and opens a
     * new frame. Ending an element pops back to the parent frame and stores the finished value in
     * its obj. endDocument then performs the call.
     */
    private class SAXHandler extends DefaultHandler {
        public Request request;
        public Response response;
        public Instance instance;
        public String methodName;
        public List params;
        public Stack stack;
        public StackInfo info;

        public SAXHandler(Request request, Response response, Instance instance) {
            super();
            stack = new Stack();
            info = new StackInfo(STATE_START);
            this.request = request;
            this.response = response;
            this.instance = instance;
        }

        public void startElement(String uri, String localName, String qName, Attributes attrs) {
            // Once a fault is sent every later element is skipped.
            int type = (info.state == STATE_FAULT) ? STATE_FAULT : STATE_INVALID;
            // Matches the tag against the child states the current frame allows. If several
            // entries share a tag the last match wins; no match leaves type as STATE_INVALID.
            State state = states[info.state];
            if (state.states != null) {
                for (int i = 0; i < state.states.length; i++) {
                    if (qName.equals(states[state.states[i]].element)) {
                        type = state.states[i];
                    }
                }
            }
            switch (type) {
                case STATE_MEMBER:
                    // Member, array and struct frames start with a fresh container for their
                    // children to fill.
                    stack.push(info);
                    info = new StackInfo(type, new NameValue());
                    break;

                case STATE_METHOD_CALL:
                    // A new methodCall clears any name and parameters left from an earlier one in
                    // the same document.
                    methodName = null;
                    params = null;
                    stack.push(info);
                    info = new StackInfo(type);
                    break;

                case STATE_ARRAY:
                    stack.push(info);
                    info = new StackInfo(type, new ArrayList());
                    break;

                case STATE_STRUCT:
                    stack.push(info);
                    info = new StackInfo(type, new HashMap());
                    break;

                case STATE_FAULT:
                    break;

                case STATE_INVALID:
                    // An unexpected element produces a fault naming the element and, when known,
                    // its parent tag, and a fault frame ends the parse.
                    StringBuffer sb = new StringBuffer("Invalid Parse State: " + qName);
                    if (state.element != null) {
                        sb.append(" in " + state.element);
                    }
                    doFault(response, sb.toString());
                    info = new StackInfo(STATE_FAULT);
                    break;

                default:
                    // Every other accepted element gets an empty frame whose obj its children will
                    // set.
                    stack.push(info);
                    info = new StackInfo(type);
                    break;
            }
        }

        /**
         * Converts the closing frame's content into a Java value and lets certain parents absorb
         * it. It then pops to the parent frame and stores the value in that frame's obj.
         */
        public void endElement(String uri, String localName, String qName) {
            if (info.state == STATE_FAULT) return;
            Object obj;
            // character data closes together with its enclosing element
            if (info.state == STATE_PCDATA) {
                obj = info.sb.toString();
                // After this pop, info is the element that held the text. The switch therefore
                // converts the text by that element's type, and the pop at the end returns to that
                // element's parent.
                info = (StackInfo)stack.pop();
            } else {
                obj = info.obj;
            }

            switch (info.state) {
                case STATE_ARRAY:
                    break;
                case STATE_BASE64:
                    try {
                        // The decoded bytes replace the text. A decoding error prints the trace
                        // and leaves the original text as the value.
                        String base64 = ((String)obj).trim();
                        StringBufferInputStream sbis = new StringBufferInputStream(base64);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream(base64.length() * 3 / 4);
                        Base64.decode(sbis, baos);
                        obj = baos.toByteArray();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case STATE_BOOLEAN:
                    // Only 1 gives true; any other text gives false.
                    obj = new Boolean(((String)obj).trim().equals("1"));
                    break;
                case STATE_DOUBLE:
                    obj = new Double(((String)obj).trim());
                    break;
                case STATE_I4:
                    // i4 becomes a Long and int an Integer. Malformed numbers throw
                    // NumberFormatException out of the parse, and processRequest turns it into a
                    // fault.
                    obj = new Long(((String)obj).trim());
                    break;
                case STATE_INT:
                    obj = new Integer(((String)obj).trim());
                    break;
                case STATE_DATETIME:
                    try {
                        // A date that fails to parse stays as its original text.
                        obj = IDF.parse(((String)obj).trim());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case STATE_MEMBER:
                    // The frame beneath a member is its struct. The finished pair is put into the
                    // struct's map, where a repeated name overwrites the earlier value, and the
                    // map is passed up so the struct frame keeps it.
                    StackInfo struct = (StackInfo)stack.peek();
                    NameValue entry = (NameValue)obj;
                    ((Map)struct.obj).put(entry.name, entry.value);
                    obj = struct.obj;
                    break;
                case STATE_METHOD_NAME:
                    obj = ((String)obj).trim();
                    methodName = (String)obj;
                    break;
                case STATE_NAME:
                    // name sits directly inside member, so the member frame is on top of the stack
                    // and its NameValue receives the untrimmed name text.
                    StackInfo member = (StackInfo)stack.peek();
                    NameValue nv = (NameValue)member.obj;
                    nv.name = (String)obj;
                    obj = nv;
                    break;
                case STATE_PARAM:
                    // Parameters are appended in document order; params stays null when the call
                    // has none.
                    if (params == null) {
                        params = new ArrayList();
                    }
                    params.add(obj);
                    break;
                case STATE_STRING:
                    // Text in a string element stays an untrimmed String, and one without text
                    // is the empty String.
                    if (obj == null) obj = "";
                    break;
                case STATE_PCDATA:
                    break;
                case STATE_STRUCT:
                    break;
                case STATE_VALUE:
                    // A value inside a member stores itself into that member's NameValue, and one
                    // inside data is appended to the list of the array frame beneath the data
                    // frame; anywhere else it is simply passed up to its parent.
                    StackInfo parent = (StackInfo)stack.peek();
                    if (parent.state == STATE_MEMBER) {
                        NameValue pair = (NameValue)parent.obj;
                        pair.value = obj;
                        obj = pair;
                    } else if (parent.state == STATE_DATA) {
                        StackInfo array = (StackInfo)stack.get(stack.size() - 2);
                        ((List)array.obj).add(obj);
                        obj = array.obj;
                    }
                    break;
                case STATE_DATA:
                    // The array frame beneath already holds every value in order, or none for an
                    // empty data; its list is passed up.
                    obj = ((StackInfo)stack.peek()).obj;
                    break;
                default:
                    break;
            }
            // Each end tag pops one frame to match the push in startElement, plus the extra pop
            // above when the element held text.
            info = (StackInfo)stack.pop();
            info.obj = obj;
        }

        /**
         * SAX may deliver one text node in several calls. The first non-blank chunk in an element
         * that allows text, or any chunk in a string element, opens a text frame, and every later
         * chunk is appended, whitespace included. Blank text in other elements is ignored;
         * non-blank text there produces a fault. After a fault all text is ignored.
         */
        public void characters(char ch[], int start, int length) {
            String str = new String(ch, start, length);
            if (info.state != STATE_PCDATA && info.state != STATE_FAULT
                    && (str.trim().length() > 0 || info.state == STATE_STRING)) {
                boolean foundText = false;
                State state = states[info.state];
                if (state.states != null) {
                    for (int i = 0; i < state.states.length; i++) {
                        if (state.states[i] == STATE_PCDATA) foundText = true;
                    }
                }

                if (foundText) {
                    stack.push(info);
                    info = new StackInfo(STATE_PCDATA);
                } else {
                    info = new StackInfo(STATE_FAULT);
                    StringBuffer sb = new StringBuffer("Invalid Parse State");
                    if (state.element != null) {
                        // The fault message names the element in which the stray text was found.
                        sb.append(": " + state.element);
                    }
                    doFault(response, sb.toString());
                }
            }

            if (info.state == STATE_PCDATA) {
                // The initial capacity is just the first chunk's length; the buffer grows as later
                // chunks arrive.
                if (info.sb == null) info.sb = new StringBuffer(length);
                info.sb.append(str);
            }
        }

        /**
         * Runs once parsing finishes. It sets the method name and each parameter by its index on
         * the instance, invokes it, and writes the result as a single param. It is skipped when
         * the current frame is a fault frame.
         */
        public void endDocument() {
            if (info.state != STATE_FAULT) {
                try {
                    instance.setMethodName(methodName);

                    for (int i = 0; params != null && i < params.size(); i++) {
                        instance.setParameter(i, params.get(i));
                    }

                    Object obj = instance.invoke();

                    PrintWriter writer = new PrintWriter(response.getWriter());
                    writer.println("<?xml version=\"1.0\"?>");
                    writer.println("<methodResponse><params><param>");

                    writeValue(writer, obj);

                    writer.println("</param></params></methodResponse>");
                    writer.close();
                    response.close();
                } catch (Exception e) {
                    // Any exception from setting up the call, invoking it or writing the result
                    // becomes a fault response with the exception message.
                    doFault(response, e.getMessage());
                }
            }
        }
    }
}
