package ie.garlabex.ac.world;

import com.agentfactory.platform.interfaces.Actuator;
import com.agentfactory.platform.interfaces.Agent;
import com.agentfactory.platform.interfaces.MentalAgent;
import com.agentfactory.platform.interfaces.Perceptor;
import com.agentfactory.platform.logic.FOS;

import ie.garlabex.ac.world.bfl.Animation;
import ie.garlabex.ac.world.bfl.BodyLoader;
import ie.garlabex.ac.world.bfl.BodyType;
import ie.garlabex.ac.world.bfl.Capab;
import ie.garlabex.ac.world.bfl.CapabArg;

/**
 * <code>Capability</code> is a class which contains the information to trigger
 * a Capability and the means of doing so.
 *
 */
public class Capability
{
  private Agent _agent;

  private Actuator[] _actuators;
  private Perceptor[] _perceptors;

  private AvatarNode _avatarNode;
  private AvatarNode[] _specificCapabilityNodes;
  private String[] _specificCapabilityNames;
  private String[] _generalCapabilityNames;
  private BodyType[] _generalCapabilityTypes;

  private String _animationName;

  private Capab _capab;

  /**
   * Actuator and perceptor classes must have public no-argument constructors. If instantiation
   * fails, the slot is left null, and act, perceive or destroy will then hit that null.
   */
  public Capability( AvatarNode node, Capab capab, MentalAgent agent )
  {
    _agent = agent;
    _avatarNode = node;
    _capab = capab;
    Class[] actuators = capab.getActuators();
    Class[] perceptors = capab.getPerceptors();

    // Instantiate the actuators in the capability
    _actuators = new Actuator[actuators.length];
    for ( int i = 0; i < actuators.length; i++ )
    {
      try
      {
        Actuator actuator = (Actuator)actuators[i].newInstance();
        actuator.setAgent( agent );
        _actuators[i] = actuator;
      }
      catch ( InstantiationException e )
      {
        System.out.println( "Something wrong here" );
        e.printStackTrace();
      }
      catch ( IllegalAccessException e )
      {
        System.out.println( "Something wrong here" );
        e.printStackTrace();
      }
    }

    // Instantiate the perceptors in the capability
    _perceptors = new Perceptor[perceptors.length];
    for ( int i = 0; i < perceptors.length; i++ )
    {
      try
      {
        Perceptor perceptor = (Perceptor)perceptors[i].newInstance();
        perceptor.setAgent( agent );
        _perceptors[i] = perceptor;
      }
      catch ( InstantiationException e )
      {
        System.out.println( "Something wrong here" );
        e.printStackTrace();
      }
      catch ( IllegalAccessException e )
      {
        System.out.println( "Something wrong here" );
        e.printStackTrace();
      }
    }

    // Store the name of any desired animation
    Animation animation = capab.getAnimation();
    if ( animation == null )
    {
      _animationName = null;
    }
    else
    {
      _animationName = animation.getName();
    }

    // Find and store the children capabilities
    _specificCapabilityNames = capab.getSpecificCapabilities();
    _specificCapabilityNodes = new AvatarNode[_specificCapabilityNames.length];
    String[] specificCapabilityNodes = capab.getSpecificCapabilityNodes();
    // This is indexed by the node-name array, but the result array is sized from the
    // capability-name array, so the two arrays must have equal length. Node names are looked up as
    // "parent@child".
    for ( int i = 0; i < specificCapabilityNodes.length; i++ )
    {
      _specificCapabilityNodes[i] = _avatarNode.getDecendent(
              _avatarNode.getName()+'@'+specificCapabilityNodes[i] );
    }

    // Find and store the generic children's capabilities
    _generalCapabilityNames = capab.getGeneralCapabilities();
    int length = _generalCapabilityNames.length;
    _generalCapabilityTypes = new BodyType[length];
    String[] generalCapabilityTypes = capab.getGeneralCapabilityTypes();
    BodyType[] bodyTypes = BodyLoader.getBodyTypes();
    for ( int i = 0; i < length; i++ )
    {
      // The loop stops at the first case-insensitive match. If no body type matches, the entry
      // stays null.
      for ( int j = 0; j < bodyTypes.length && _generalCapabilityTypes[i] == null; j++ )
      {
        if ( generalCapabilityTypes[i].compareToIgnoreCase(
                bodyTypes[j].getName() ) == 0 )
        {
          _generalCapabilityTypes[i] = bodyTypes[j];
        }
      }
    }
  }

  public String getCapabilityName()
  {
    return _capab.getName();
  }

  /**
   * Tests whether or not the capability can be triggered
   *
   *
   * @return true iff capability can be triggered
   */
  public boolean canTrigger()
  {
    // See if the animation is possible
    if ( _animationName != null )
    {
      if ( !_avatarNode.animationPossible( _avatarNode.getName(),
              _animationName ) ) return false;
    }

    // If any of the specific children cannot trigger the capapability, then
    // the capability cannot be triggered at all
    boolean canTrigger = true;
    // A null node means a child was removed through updateSubNodes, so the capability can no
    // longer trigger.
    for ( int i = 0; i < _specificCapabilityNodes.length && canTrigger; i++ )
    {
      canTrigger = canTrigger && _specificCapabilityNodes[i] != null
              && _specificCapabilityNodes[i].canTriggerCapability(
              _specificCapabilityNames[i] );
    }

    // If there are general capabilities, the first one decides with the specific
    // children: the child of its type must exist and be able to trigger a
    // capability with that name
    for ( int i = 0; i < _generalCapabilityNames.length; i++ )
    {
      AvatarNode child = ( (AvatarTree)_avatarNode )
              .getChildOfType( _generalCapabilityTypes[i] );
      if ( child != null ) return canTrigger && child.canTriggerCapability(
              _generalCapabilityNames[i] );
      return false;
    }
    return canTrigger;
  }

  public boolean act( FOS fos )
  {
    if ( !canTrigger() )
    {
      System.out.println( "Capability cannot be triggered now" );
      return false;
    }

    int numArgs = _capab.getNumArguments();
    if ( numArgs == 0 )
    {
      // With no declared arguments, the call must match exactly "args()" as printed by FOS.
      if ( fos.toString().compareTo( "args()" ) != 0 )
      {
        System.out.println( "Arguments incorrect" );
        System.out.println( fos.toString() + " should have no arguments" );
        return false;
      }
    }
    else
    {
      if ( fos.numArguments() != numArgs )
      {
        System.out.println( "Arguments incorrect" );
        System.out.println( fos.toString() + " has " + fos.numArguments() +
                " arguments, not the required " + numArgs );
        return false;
      }
    }

    CapabArg[] specificChildArgs = _capab.getSpecificCapabilityArgs();
    for ( int i = 0; i < _specificCapabilityNodes.length; i++ )
    {
      if ( specificChildArgs[i] == null )
      {
        _specificCapabilityNodes[i].actCapability(
                _specificCapabilityNodes[i].getName(),
                _specificCapabilityNames[i], new FOS( "args()" ) );
      }
      else
      {
        _specificCapabilityNodes[i].actCapability(
                _specificCapabilityNodes[i].getName(),
                _specificCapabilityNames[i],
                specificChildArgs[i].toFOS( fos ) );
      }
    }

    CapabArg[] generalChildArgs = _capab.getGeneralCapabilityArgs();
    for ( int i = 0; i < _generalCapabilityNames.length; i++ )
    {
      AvatarNode child = ( (AvatarTree)_avatarNode )
              .getChildOfType( _generalCapabilityTypes[i] );
      if ( child != null )
      {
        if ( generalChildArgs[i] == null )
        {
          child.actCapability( child.getName(), _generalCapabilityNames[i],
                  new FOS( "args()" ) );
        }
        else
        {
          child.actCapability( child.getName(), _generalCapabilityNames[i],
                  generalChildArgs[i].toFOS( fos ) );
        }
      }
      else
      {
        System.out.println( "No child of type " +
                _generalCapabilityTypes[i].getName() );
      }
    }

    // Children act before the animation. If the animation fails, they are not rolled back, and the
    // actuators never run.
    if ( _animationName != null )
    {
      try
      {
        _avatarNode.triggerAnimation( _avatarNode.getName(), _animationName );
      }
      catch ( Exception e )
      {
        System.out.println( "Animation could not be triggered because " +
                e.getMessage() );
        return false;
      }
    }

    boolean success = true;
    CapabArg[] actuatorArgs = _capab.getActuatorArguments();
    for ( int i = 0; i < _actuators.length; i++ )
    {
      String functor = _actuators[i].getIdentifier().getFunctor();
      FOS actArgs;
      if ( actuatorArgs[i] == null )
      {
        actArgs = new FOS();
      }
      else
      {
        actArgs = actuatorArgs[i].toFOS( fos );
      }
      // Each actuator receives its own identifier functor, whatever functor toFOS produced.
      actArgs.putFunctor( functor );

      // The non-short-circuit & runs every actuator even after one has failed.
      success = success & _actuators[i].act( actArgs );
    }

    return success;
  }

  /**
   * Called by an <code>AvatarNode</code> to show that some of its children have
   * gone
   *
   *
   * @param oldNode the node being replaced
   * @param newNode the <code>AvatarNode</code> now taking the place of
   * <code>oldNode</code> in <code>_avatarNode</code>'s children
   */
  public void updateSubNodes( AvatarNode oldNode, AvatarNode newNode )
  {
    // Right now if a child goes then we just remove this as a capability
    // by setting the relevant child node to null

    for ( int i = 0; i < _specificCapabilityNodes.length; i++ )
    {
      // This only nulls the entry and ignores newNode, so the capability stays disabled after the
      // replacement.
      if ( _specificCapabilityNodes[i] == oldNode )
      {
        _specificCapabilityNodes[i] = null;
      }
    }
  }

  public void perceive()
  {
    for ( int i = 0; i < _perceptors.length; i++ )
    {
      _perceptors[i].perceive();
    }
  }

  public void destroy()
  {
    for ( int i = 0; i < _actuators.length; i++ )
    {
      _actuators[i] = null;
    }
    for ( int i = 0; i < _perceptors.length; i++ )
    {
      // Actuators are only dropped, while perceptors are destroyed as well.
      _perceptors[i].destroy();
      _perceptors[i] = null;
    }
  }
}
