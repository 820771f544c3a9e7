package org.draretec.labrador.objects;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.draretec.labrador.Broker;
import org.draretec.labrador.Discovery;
import org.draretec.labrador.Instance;
import org.draretec.labrador.Resolver;

/**
  *  Implementation of the <code>Resolver</code> interface
  *  which extends the services to actual application objects.
  *  The objects are published with the <code>ObjectResolver</code>
  *  using the <code>register</code> and <code>unregister</code> methods.
  *
  *  @see ObjectDiscovery
  *  @see ObjectInstance
  */
public final class ObjectResolver implements Resolver {
  private static Map objs = Collections.synchronizedMap(new HashMap());
  private static Object oidMutex = new Object();
  private static Object mapMutex = new Object();
  /**
   * Last timestamp handed out; createNewOID keeps every later value strictly above it.
   */
  private static long lastTime = System.currentTimeMillis();
  private static String oidTemplate = null;
  private static int host_id;

  // Calculate the oid prefix
  static {
    try {
      // Use combination of IPADDR and HashCode as OID
      byte[] addr = InetAddress.getLocalHost().getAddress();
      host_id = 0;
      host_id += addr[0];
      host_id += addr[1] << 8;
      host_id += addr[2] << 16;
      host_id += addr[3] << 24;
      // Math.abs keeps the hex text free of a minus sign, except for Integer.MIN_VALUE, which
      // stays negative. If the address lookup fails, host_id stays 0.
      host_id = Math.abs(host_id);
    }
    catch (Exception e) {}

    int classHash = Math.abs(classForName("org.draretec.labrador.objects.ObjectResolver").hashCode());
    // The template is 32 characters: host id right-aligned in the first 8, class hash
    // right-aligned in the next 8, the rest zeros.
    StringBuffer sb = new StringBuffer("00000000000000000000000000000000");
    String hostHex = Integer.toString(host_id, 16);
    String classHex = Integer.toString(classHash, 16);
    // Insert then truncate to 32, so padding zeros shift right and fall off; for example a
    // hostHex of "a1b2c3" goes in at offset 2, giving "00a1b2c3".
    sb.insert(8 - hostHex.length(), hostHex);
    sb.insert(16 - classHex.length(), classHex);
    sb.setLength(32);
    oidTemplate = sb.toString();
  }

  /**
    *  Private constructor since we to only respond
    *  to static calls, so create only one.
    */
  private ObjectResolver() {
  }

  /**
    *  Initializes the static <code>ObjectResolver</code>
    *  with the global <code>Broker</code>.
    */
  public static void initialize() {
    Broker.getInstance().addResolver(new ObjectResolver());
  }

  /**
    *  Returns <code>true</code> if the id is
    *  accessable.  The object must be published
    *  in order for this method to return <code>true</code>.
    *
    *  @return <code>true</code> if the  supplied id is accessable, <code>false</code> otherwise.
    */
  public boolean isIDValid(String id) {
    return objs.containsKey(id);
  }

  /**
    *  Returns an instance of a published
    *  object that is identified by <code>id</code>.
    *
    *  @param id The id of the object to retrieve.
    *  @return An <code>Instance</code> representing the object identified by id.
    *  @see ObjectInstance
    */
  public Instance getInstance(String id) {
    synchronized (mapMutex) {
      // An unregistered id gives null here, which makes the ObjectInstance constructor throw.
      return new ObjectInstance(objs.get(id));
    }
  }

  /**
    *  Returns a <code>Discovery</code> for the
    *  published object identified by <code>id</code>.
    *
    *  @param id The id of the object to obtain a discovery for.
    *  @return A <code>Discovery</code> indicating the abilities of the object.
    *  @see ObjectDiscovery
    */
  public Discovery getDiscovery(String id) {
    synchronized (mapMutex) {
      return new ObjectInstance(objs.get(id)).getDiscovery();
    }
  }

  /**
    *  Publishes the supplied object with the associated
    *  id.  Note that the id must be in a valid form.
    *  @param id The id to assigne to the object.
    *  @param obj The object to publish.
    */
  public static String register(String id, Object obj) {
    // Explicit ids are normalized so register and unregister agree on the same key for equivalent
    // spellings.
    String oid = Broker.normalizeID(id);
    synchronized (mapMutex) {
      objs.put(oid, obj);
    }
    return oid;
  }

  /**
    *  Publishes an object using an auto generated id.
    *  @param obj The object to publish.
    */
  public static String register(Object obj) {
    String oid = Broker.normalizeID(createNewOID());
    synchronized (mapMutex) {
      objs.put(oid, obj);
    }
    return oid;
  }

  /**
    *  Unregisters the object avaialble under the supplied id.
    *  @param id The id of the object to unregister.
    */
  public static void unregister(String id) {
    String oid = Broker.normalizeID(id);
    synchronized (mapMutex) {
      objs.remove(oid);
    }
  }

  /**
    *  Creates a new auto generated oid.  The oid is
    *  calculated immediately upon invoking this method.
    *  @return The newly generated oid based on the current time and this computer in quiestion.
    */
  private static String createNewOID() {
    long t = System.currentTimeMillis();
    synchronized (oidMutex) {
      // Two calls in the same millisecond would collide, so the time is bumped past the last value
      // given out to keep ids unique within this JVM.
      if (t <= lastTime) {
        t = lastTime + 1;
      }
      lastTime = t;
    }
    StringBuffer sb = new StringBuffer(oidTemplate);
    String hex = Long.toString(t, 16);
    // The time in hex fills the rightmost characters, overwriting the template's trailing zeros
    // once the 32-character length is restored.
    sb.insert(32 - hex.length(), hex);
    sb.setLength(32);
    return sb.toString();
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
}
