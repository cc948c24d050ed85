package ie.garlabex.ac.world.bfdlparser.data;

/** Commands played together. */
public class ParCommand extends AnimationCommand {
}
