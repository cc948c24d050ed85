package ie.garlabex.ac.world.bfdlparser.data;

/** Commands played one after the other. */
public class SeqCommand extends AnimationCommand {
}
