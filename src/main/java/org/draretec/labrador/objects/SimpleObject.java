package org.draretec.labrador.objects;

/**
  *  Very simple class to be inherited by all objects
  *  in your application whose lifecycle is controlled
  *  by the <code>ObjectResolver</code>.  Simply
  *  instantiate your objects using one of the constructors
  *  and voila, everything is taken care of for you.
  *
  *  <p>
  *  Use the default constructor to automatically generate
  *  an id based on the package and class name.
  *  Use the parameterized constructor to specify a specific
  *  oid.  In either case you may call the <code>register</code>
  *  method to explicitly publish the object and get a
  *  copy of the oid.
  *  Use <code>unregister</code> to remove the object.
  *
  *  <p>
  *  You may use the <code>ObjectResolver</code> class
  *  directly, but you are responsible for managing the lifecycle
  *  (at least the unregistering of the object).
  *  E.g.
  *  <code>
  *  class Foo {
  *
  *    private String name;
  *
  *    public Foo() {
  *      // Normally set the oid in the body of the constructor since
  *      // too many nested objects may cause problems and you shouldn't
  *      // register "this" under any circumstances.
  *      ObjectResolver.register("/foo", this);
  *    }
  *
  *    protected void finalize() throws Throwable {
  *      // You must unregister or you have memory leaks.
  *      ObjectResolver.unregister("foo");
  *    }
  *  }
  *
  *  // Get access to an object in the body of a function (you may need to import things)
  *  Resolver res = Broker.getInstance().getResolver("/foo");
  *  Discovery disc = res.getDiscovery("/foo");
  *  ...
  *  </code>
  */
public class SimpleObject {
  private String name;

  /**
    *  Creates a SimpleObject and registers
    *  the generated id with the <code>ObjectResolver</code>.
    */
  public SimpleObject() {
    // The default id is the class name as a path, for example "com.acme.Foo" becomes
    // "com/acme/Foo"; every default instance of a class shares that id, so later ones replace
    // earlier ones in the resolver.
    register(getClass().getName().replace('.', '/'));
  }

  /**
    *  Creates a SimpleObject and registers
    *  the passed id with the <code>ObjectResolver</code>.
    *  @param id A String representing the oid of the object.
    */
  public SimpleObject(String id) {
    // Registration happens during construction, so the object is published before subclass
    // constructors have run.
    register(id);
  }


  /**
    *  Publishes the object using an auto generated oid.
    *  If the object is already registered it silently ignores
    *  the operation and returns the existing oid.
    *  @return The oid of the published object.
    */
  public String register() {
    // name doubles as the registered flag, so a second call keeps the first oid instead of
    // publishing again.
    if (name == null) {
      name = ObjectResolver.register(this);
    }
    return name;
  }

  /**
    *  Publishes the object using the supplied oid.
    *  If the object is already registered it silently ignores
    *  the operation and returns the existing oid.
    *  @param id A String representing the oid of the object to be published.
    *  @return The id of the published object.  Will not be equal to <code>id</code> if the object was already registered.
    */
  public String register(String id) {
    if (name == null) {
      // The stored name is the normalized id returned by the resolver, which may differ from the
      // id passed in.
      name = ObjectResolver.register(id, this);
    }
    return name;
  }

  /**
    *  Removes the object from the list of published objects.
    */
  public void unregister() {
    if (name != null) {
      // Unregistering by the stored normalized name removes exactly the key that register created.
      ObjectResolver.unregister(name);
      // Clearing name allows the object to be registered again later, possibly under a new oid.
      name = null;
    }
  }
}
