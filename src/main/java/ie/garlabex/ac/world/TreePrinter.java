package ie.garlabex.ac.world;

import com.sun.j3d.loaders.IncorrectFormatException;
import com.sun.j3d.loaders.ParsingErrorException;
import com.sun.j3d.loaders.Scene;
import com.sun.j3d.loaders.objectfile.ObjectFile;

import java.io.FileNotFoundException;
import java.util.Enumeration;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Node;

/**
 * Command-line helper that loads one OBJ file and prints its scene graph as an indented tree of
 * class names.
 */
public class TreePrinter {

	public static void main(String[] args) {
		String baseDir = "E:\\obj\\";
		String fname = "bar_0.obj";
		// The file named on the command line, else the default one
		BranchGroup obj = loadObjFile(args.length > 0 ? args[0] : baseDir + fname);
		TreePrinter.printTree(obj);
	}

	/**
	 * Pretty prints the scene tree structure
	 * 
	 * @param root
	 *            Root node
	 */
	public static void printTree(Node root) {
		printNode(0, root);
	}

	/**
	 * Recursively pretty prints a node and its children (if any)
	 * 
	 * @param depth
	 *            Current depth of the recursion
	 * @param n
	 *            Current node which is being printed
	 */
	private static void printNode(int depth, Node n) {
		// Three spaces per level, so a node at depth 2 is indented six spaces before its marker.
		for (int i = 0; i < depth; i++)
			System.out.print("   ");
		System.out.println("|--> " + n.getClass().getName());
		// Only Group nodes have children; any other node ends the recursion on that branch.
		if (n instanceof Group) {
			Group g = (Group) n;
			Enumeration children = g.getAllChildren();
			while (children.hasMoreElements()) {
				Node child = (Node) children.nextElement();
				printNode(depth + 1, child); // recursively print the child
			}
		}
	}

	/**
	 * Loads an obj file into the scene graph
	 * 
	 * @param fname
	 *            Filename.
	 * @return BranchGroup The obj loaded into the scene graph.
	 */
	public static BranchGroup loadObjFile(String fname) {
		ObjectFile f = new ObjectFile(); // Load the obj file using the obj API
		Scene s = null;
		try {
			s = f.load(fname);
		} catch (ParsingErrorException e) {
			e.printStackTrace();
		} catch (IncorrectFormatException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return s.getSceneGroup(); // Get the branch groups from the obj
	}

}
