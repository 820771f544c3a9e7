package org.draretec.labrador.objects;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.draretec.labrador.Discovery;
import org.draretec.labrador.types.ArrayConversions;
import org.draretec.labrador.types.TypeConversions;
import org.draretec.labrador.types.Types;
import org.draretec.labrador.types.Variant;

/**
  *  Implementation of the <code>Discovery</code> interface
  *  geared towards how Java's Reflection package works.  This
  *  discovery works by walking through the methods of a supplied
  *  object and looking for public methods that are parameterized
  *  and return values using supported types.
  */
public final class ObjectDiscovery implements Discovery {
  private static final String[] EmptyStrings = new String[0];
  private static final String PARAMS_PREFIX = "PARAMS_";

  private Map methods = new HashMap();

  /**
    *  Constructs an <code>ObjectDiscovery</code> based
    *  on the public interface of an Object of class <code>clazz</code>.
    *  @param clazz The class of the object to reflect.
    */
  public ObjectDiscovery(Class clazz) throws Exception {
    reflect(clazz);
  }

  /**
    *  Reflect upon the Class to discover the exposed methods.
    *  @param clazz The class of the object to reflect.
    */
  public void reflect(Class clazz) throws Exception {
    // Only methods declared on this class are seen, so public methods inherited from superclasses
    // are never exposed.
    Method[] methods = clazz.getDeclaredMethods();

    // Used to report duplicate methods
    Set set = new HashSet();

    for (int i=0; i<methods.length; i++) {
      String name = methods[i].getName();

      // Make sure the method is exposed
      int mods = methods[i].getModifiers();
      // Static and non-public methods are skipped, since invoke always calls through an instance.
      if (!Modifier.isPublic(mods) || Modifier.isStatic(mods)) {
        continue;
      }

      // One of our supported return types?
      Class returnType = methods[i].getReturnType();
      // Methods whose return type Types does not recognise are dropped silently rather than
      // reported.
      int type = Types.typeOf(returnType);
      if (type == -1) {
        continue;
      }

      // Ignore Object's methods
      if (name.equals("clone")
          || name.equals("equals")
          || name.equals("finalize")
          || name.equals("getClass")
          || name.equals("hashCode")
          || name.equals("notify")
          || name.equals("notifyAll")
          || name.equals("toString")
          || name.equals("wait")) {
        continue;
      }

      // Parameters supported?
      Class[] ps = methods[i].getParameterTypes();
      boolean validMethod = true;
      ParamInfo[] params = new ParamInfo[ps.length];
      // Parameter names come from a static final String[] field named PARAMS_ plus the method
      // name; null means names fall back to "arg0", "arg1" and so on.
      String[] paramNames = getFieldVals(clazz, ps.length, PARAMS_PREFIX + name);

      // The loop stops at the first unsupported parameter type; the method is then left out and
      // its name is not added to the duplicate set.
      for (int j=0; j<ps.length && validMethod; j++) {
        // The names array is used only when its length matched the parameter count, so indexing by
        // j stays in range.
        String paramName =  (paramNames != null) ? paramNames[j] : "arg" + j;
        int t = Types.typeOf(ps[j]);
        validMethod = t != -1;
        if (ps[j].isArray()) {
          params[j] = new ParamInfo(paramName, t, ps[j].getComponentType());
        }
        else {
          params[j] = new ParamInfo(paramName, t);
        }
      }

      // It's a go, add it
      if (validMethod) {
        // Duplicate method?
        if (set.contains(name)) {
          throw new Exception("Duplicate Exposed Method '" + name + "'");
        }
        if (returnType.isArray()) {
          this.methods.put(name, new MethodInfo(name, type, returnType.getComponentType(), methods[i], params));
        }
        else {
          this.methods.put(name, new MethodInfo(name, type, methods[i], params));
        }
        // Only accepted methods are recorded, so an overload that was skipped for unsupported
        // types does not count as a duplicate.
        set.add(name);
      }
    }
  }

  /**
    *  Get the parameter names from the static final String array field, otherwise return null.
    */
  private String[] getFieldVals(Class clazz, int size, String name) {
    String[] vals;

    try {
      Field field = clazz.getDeclaredField(name);

      int mods = field.getModifiers();
      if (Modifier.isStatic(mods) &&
          Modifier.isFinal(mods) &&
          field.getType().isArray() &&
          field.getType().getComponentType() == classForName("java.lang.String")) {

        vals = (String[])field.get(null);
      }
      else {
        return null;
      }

    } catch (Exception e) {
      return null;
    }

    // A names array of the wrong length is ignored entirely rather than partly applied.
    return (vals.length == size) ? vals : null;
  }

  /**
    *  Returns a list of available methods.
    *  @return A <code>String</code> array of methods.
    */
  public String[] listMethods() {
    return (String[])methods.keySet().toArray(EmptyStrings);
  }

  /**
    *  Get the number of parameters for a method.  In order
    *  to get parameter names the method name that you
    *  want must have a publicly available property <code>PARAMS_methodName</code>
    *  which is a static final array of Strings.  This method returns
    *  <code>0</code> if there are no parameters or the method
    *  doesn't exists.
    *  @param methodName The name of the method.
    *  @return The number of parameters for <code>methodName</code>.
    */
  public int getParamCount(String methodName) {
    MethodInfo method = (MethodInfo)methods.get(methodName);
    // An unknown method and a method with no parameters both give 0, so callers cannot tell them
    // apart by this value alone.
    return (method != null) ? method.params.length : 0;
  }

  /**
    *  Return a list of method parameter names
    *  @param methodName The name of the method.
    */
  public String[] listParams(String methodName) {
    MethodInfo method =  (MethodInfo)methods.get(methodName);
    return (method != null) ? method.paramNames : null;
  }

  /**
    *  Returns the <code>Types</code> type of the return
    *  value for <code>methodName</code>.  If the method
    *  doesn't exist the type is <code>-1</code>.
    *  @param methodName The name of the method.
    *  @return The return type of methodName or <code>-1</code>.
    *  @see Types
    */
  public int getReturnType(String methodName) {
    ParamInfo info = (MethodInfo)methods.get(methodName);
    return (info != null) ? info.type : -1;
  }

  /**
    *  Is the return value of <code>methodName</code> an
    *  array or not?
    *  @param methodName The name of the method.
    *  @return <code>true</code> for an array, <code>false</code> otherwise.
    */
  public boolean isReturnArray(String methodName) {
    ParamInfo info = (MethodInfo)methods.get(methodName);
    return (info != null) ? info.array : false;
  }


  /**
    *  Returns the type of parameters as determined by the
    *  <code>Types</code> definitions.
    *  @param methodName The name of the method.
    *  @param index The index of the parameter.
    *  @return The type of the parameter, <code>-1</code> if the method doesn't exist or
    *          the index is OOB.
    *  @see Types
    */
  public int getParamType(String methodName, int index) {
    MethodInfo method = (MethodInfo)methods.get(methodName);
    // Negative indexes are not checked and will throw instead of returning -1.
    return (method != null && index < method.params.length) ? method.params[index].type : -1;
  }

  /**
    *  Returns <code>true</code> if the the parameter is an
    *  array.  If the method doesn't exist or the index is
    *  OOB the method returns false.
    *  @param methodName The name of the method.
    *  @param index The index of the parameter.
    *  @return <code>true</code> if the parameter is an array, <code>false</code> if it isn't or the
    *          method doesn't exist.
    */
  public boolean isParamArray(String methodName, int index) {
    MethodInfo method = (MethodInfo)methods.get(methodName);
    return (method != null && index < method.params.length) ? method.params[index].array : false;
  }


  /**
    *  Helper to determine if value represents <code>true</code>
    *  @param value A String value to check.
    *  @return <code>true</code> if value is "true", "yes", "1", "y" or "on".
    */
  private boolean isTrue(String value) {
    // The brackets delimit each word, so partial matches like "ye" or "rue" are rejected; "[" + ""
    // + "]" is "[]", which is absent, so an empty string is false.
    return "[true][yes][1][y][on]".indexOf("[" +value.toLowerCase() + "]") != -1;
  }

  /**
    *  Invoke <code>methodName</code> on <code>obj</code>
    *  using the supplied parameters and return an object representation
    *  of the discoverd type.
    *  @param obj The object on which to invoke the method.
    *  @param methodName The name of the method.
    *  @param params The parameters, each wrapped in a <code>Variant</code>.
    *  @return An object representing the result of the method call.
    *  @exception Exception Thrown when there is an error calling the method.
    */
  public Object invoke(Object obj, String methodName, Object[] params) throws Exception {
    // Each raw argument is wrapped so both invoke overloads share one conversion path.
    Variant[] vparams = new Variant[params.length];
    for (int i = 0; i < vparams.length; i++) {
      vparams[i] = new Variant(params[i]);
    }
    return invoke(obj, methodName, vparams);
  }

  /**
    *  Invoke <code>methodName</code> on <code>obj</code>
    *  using the supplied parameters and return an object representation
    *  of the discoverd type.
    *  @param obj The object on which to invoke the method.
    *  @param methodName The name of the method.
    *  @param params The parameters of the call.
    *  @return An object representing the result of the method call.
    *  @exception Exception Thrown when there is an error calling the method.
    */
  public Object invoke(Object obj, String methodName, Variant[] params) throws Exception {
    MethodInfo method = (MethodInfo)methods.get(methodName);
    if (method != null) {

      // Build list of arguments
      Object[] args = new Object[method. params.length];
      for (int i = 0; i < method.params.length; i++) {
        ParamInfo info = method.params[i];
        if (!info.array) {
          args[i] = TypeConversions.toTypedValue(info.type, params[i]);
        }
        else {
          // 16: list-valued variant
          if (params[i].getType() == 16) {
            args[i] = ArrayConversions.toTypedArray(info.type, params[i].getList());
          }
          else {
            args[i] = ArrayConversions.toTypedArray(info.type, ArrayConversions.toList(params[i]));
          }
        }
      }

      try {
        // Any exception from reflection or from the target method is replaced by a generic error
        // naming only the method.
        return method.method.invoke(obj, args);
      }
      catch (Exception e) {
      }
      throw new Exception("Error Invoking Method '" + methodName + "'");
    }
    // Reached only when no method of that name was discovered.
    throw new Exception("Method '" + methodName + "' Not Found");
  }

  /**
    *  Finds a <code>Class</code> based on its name in
    *  a safe manner. If the class can't be found it
    *  raises a <code>NoClassDefFoundError</code>.
    *  @param name The name of the class.
    *  @return The <code>Class</code> of the named class.
    */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }


  /**
    *  Class used to represent method information
    */
  private class MethodInfo extends ParamInfo {
    public Method method;
    public ParamInfo[] params;
    public String[] paramNames;

    /**
      *  Constructs a MethodInfo object
      */
    public MethodInfo(String name, int type, Class component, Method method, ParamInfo[] params) {
      // Return-value info reuses ParamInfo so the return type and its array flag are read the same
      // way as a parameter's.
      super(name, type, component);
      this.method = method;
      this.params = params;
      calcParamNames();
    }
    public MethodInfo(String name, int type, Method method, ParamInfo[] params) {
      super(name, type);
      this.method = method;
      this.params = params;
      calcParamNames();
    }

    /**
      *  Constructs the list of parameter names
      */
    public void calcParamNames() {
      // Names are copied once at construction so listParams can return them without rebuilding.
      paramNames = new String[params.length];
      for (int i=0; i<paramNames.length; i++) {
        paramNames[i] = params[i].name;
      }
    }
  }

  /**
    *  Class used to represent parameter and return value information
    */
  private class ParamInfo {
    public String name;
    public Class component;
    public int type;
    public boolean array;

    /**
      *  Constructor for an array parameter
      */
    public ParamInfo(String name, int type, Class component) {
      this.name = name;
      this.type = type;
      this.component = component;
      // The array flag is set by which constructor is used, not by inspecting the component.
      array = true;
    }

    /**
      *  Constructor for a scalar parameter
      */
    public ParamInfo(String name, int type) {
      this.name = name;
      this.type = type;
      this.component = null;
      array = false;
    }
  }
}
