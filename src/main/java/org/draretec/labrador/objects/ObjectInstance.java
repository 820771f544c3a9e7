package org.draretec.labrador.objects;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.draretec.labrador.Discovery;
import org.draretec.labrador.RequestException;
import org.draretec.labrador.util.BaseInstance;

/**
  *  Encapsulates an instance of a generic Java <code>Object</code>
  *  and returns a <code>Discovery</code> indicating the public
  *  functions for the object as well as invokes the function
  *  supplied in the request.
  *
  *  Note that this class only supports the same Types as
  *  the <code>ObjectDiscovery</code> class.
  *
  *  @see ObjectDiscovery
  */
public final class ObjectInstance
    extends BaseInstance {
  /**
   * Shared by every instance and keyed by Class, so each class is reflected at most once per JVM.
   */
  private static Map discMap = Collections.synchronizedMap(new HashMap());

  private Object obj;
  private ObjectDiscovery disc;
  /**
   * Why the class could not be reflected; invoke reports it while disc is null.
   */
  private String error;

  /**
    *  Creates a <code>Instance</code> instance
    *  that handles generic Java objects.
    *  @param obj The Object to be used by the <code>Instance</code>.
    */
  public ObjectInstance(Object obj) {
    // A null obj throws here at getClass(), so an unknown id from the resolver fails at
    // construction.
    this.obj = obj;

    // Discoveries are cached per class
    Class c = obj.getClass();
    // Locking on the Class keeps two threads from reflecting the same class twice while letting
    // different classes proceed in parallel.
    synchronized (c) {
      disc = (ObjectDiscovery)discMap.get(c);
      if (disc == null) {

        // need to reflect it anew
        try {
          disc = new ObjectDiscovery(c);
          discMap.put(c, disc);

        } catch (Exception e) {
          error = e.getMessage();
        }
      }
    }
  }

  /**
    *  Get a <code>Discovery</code> for the Object encapsulated
    *  by the <code>Instance</code>.
    *
    *  @return The <code>ObjectDiscovery</code> for the object.
    *  @see ObjectDiscovery
    */
  public Discovery getDiscovery() {
    return disc;
  }


  /**
    *  Invokes the encapuslated Object using the
    *  supplied request object.
    *  The parameters and the return type are mapped
    *  into an <code>ObjectDiscovery</code> object.
    *
    *  @return Generic Object with the return value as defined by the <code>ObjectDiscovery</code> object.
    *  @see ObjectDiscovery
    */
  public Object invoke()
      throws RequestException {
    if (disc == null) {
      throw new RequestException(error);
    }
    try {
      return disc.invoke(obj, getMethodName(), getParameters());

    } catch (Exception e) {
      // Only the message is kept; the original exception and its cause are dropped.
      throw new RequestException(e.getMessage());
    }
  }
}
