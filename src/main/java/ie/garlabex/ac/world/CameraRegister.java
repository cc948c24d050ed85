/*
 * Keeps a table from location names to scene-graph branch groups and reports each change to
 * Observers as a Notification. registerLocation, deregisterLocation and requestSwitch each set the
 * Observable changed flag and pass a Notification carrying the name and its message kind.
 * getLocation and getLocationNames only read the table.
 */
package ie.garlabex.ac.world;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;

import javax.media.j3d.BranchGroup;

/**
 * An observable object holding all currently existing locations within the
 * visualiser's view which can be focused upon
 */
public class CameraRegister extends Observable
{
  /**
   * Keys are names and values are BranchGroups; Hashtable throws NullPointerException on a null
   * key or value, so registerLocation needs both to be non-null.
   */
  private Hashtable _cameras = new Hashtable();

  /**
   * Returns a snapshot of the names in Hashtable enumeration order, not registration order; an
   * empty register gives an empty array.
   */
  public String[] getLocationNames()
  {
    Enumeration locations = _cameras.keys();
    String[] names = new String[_cameras.size()];
    int namesMade = 0;
    while (locations.hasMoreElements())
    {
      names[namesMade] = (String)locations.nextElement();
      namesMade++;
    }

    return names;
  }

  public BranchGroup getLocation(String location)
  {
    return (BranchGroup)_cameras.get(location);
  }

  public void requestSwitch(String location)
  {
    // Unknown names are ignored without notifying, so observers only see focus requests for
    // registered locations.
    if (getLocation(location) == null) return;
    Notification notification = new Notification();
    notification.setRequested(location);
    // Observable.notifyObservers does nothing unless the changed flag is set first.
    setChanged();
    notifyObservers(notification);
    clearChanged();
  }

  public void registerLocation(BranchGroup location, String name)
  {
    // An existing name is silently replaced, and observers still receive an added notification for
    // it.
    _cameras.put(name, location);
    Notification notification = new Notification();
    notification.setAdded(name);
    setChanged();
    notifyObservers(notification);
    clearChanged();
  }

  public void deregisterLocation(String name)
  {
    if (_cameras.get(name) == null) return;
    Notification notification = new Notification();
    notification.setRemoved(name);
    setChanged();
    notifyObservers(notification);
    clearChanged();
    // Removal happens after notifying, so observers reacting to the removal can still fetch the
    // branch group through getLocation.
    _cameras.remove(name);
  }

  /**
   * <code>Notification</code> tells observers which location was added,
   * removed or requested for focus.
   */
  public class Notification
  {
    /**
     * Only equality with these codes matters; each is-method tests for one of them.
     */
    private static final int ADDED = 0;
    private static final int REMOVED = 1;
    private static final int REQUESTED = 3;

    private int _message;
    private String _name;

    /**
     * Only the enclosing register can build and fill notifications; observers can only read them.
     */
    private Notification()
    {
      // do nothing
    }

    private void setAdded(String name)
    {
      _message = ADDED;
      _name = name;
    }

    private void setRemoved(String name)
    {
      _message = REMOVED;
      _name = name;
    }

    private void setRequested(String name)
    {
      _message = REQUESTED;
      _name = name;
    }

    public boolean isCameraRegistered()
    {
      return _message == ADDED;
    }

    public boolean isCameraDeRegistered()
    {
      return _message == REMOVED;
    }

    public boolean isFocusRequested()
    {
      return _message == REQUESTED;
    }

    public String getName()
    {
      return _name;
    }
  }
}
