// Stand-in for the agent platform's first-order term (FOS); see README, "Stand-ins".
package com.agentfactory.platform.logic;

import java.util.ArrayList;
import java.util.List;

/**
 * A first-order term such as <code>move(forward, 2)</code>: a functor and, when it was written
 * with brackets, a list of argument terms. An argument is an atom (a name, number or URI), a
 * quoted string or a nested term.
 */
public class FOS {
    private String functor = "";

    // null when the term was written without brackets, so "args" and "args()" differ
    private List arguments;

    public FOS() {
    }

    public FOS(String text) {
        int end = parse(text.trim(), 0);
        if (end != text.trim().length()) {
            throw new IllegalArgumentException("Unexpected text after term: " + text);
        }
    }

    private FOS(String text, int start, int[] end) {
        end[0] = parse(text, start);
    }

    /** Reads one term of text from start and returns the index after it. */
    private int parse(String text, int start) {
        int i = skipSpace(text, start);
        int begin = i;
        if (i < text.length() && text.charAt(i) == '"') {
            i = text.indexOf('"', i + 1);
            if (i < 0) {
                throw new IllegalArgumentException("Unclosed quote in " + text);
            }
            i++;
        } else {
            while (i < text.length() && "(),\"".indexOf(text.charAt(i)) < 0) {
                i++;
            }
        }
        functor = text.substring(begin, i).trim();
        i = skipSpace(text, i);
        if (i < text.length() && text.charAt(i) == '(') {
            arguments = new ArrayList();
            i = skipSpace(text, i + 1);
            if (i < text.length() && text.charAt(i) == ')') {
                return i + 1;
            }
            while (true) {
                int[] end = new int[1];
                arguments.add(new FOS(text, i, end));
                i = skipSpace(text, end[0]);
                if (i >= text.length()) {
                    throw new IllegalArgumentException("Missing ) in " + text);
                }
                char c = text.charAt(i++);
                if (c == ')') {
                    return i;
                }
                if (c != ',') {
                    throw new IllegalArgumentException("Expected , or ) in " + text);
                }
            }
        }
        return i;
    }

    private static int skipSpace(String text, int i) {
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        return i;
    }

    public String getFunctor() {
        return functor;
    }

    public void putFunctor(String functor) {
        this.functor = functor;
    }

    public int numArguments() {
        return arguments == null ? 0 : arguments.size();
    }

    /** The argument at the 0-based index. */
    public FOS argAt(int index) {
        return (FOS) arguments.get(index);
    }

    public List getArguments() {
        return arguments == null ? new ArrayList() : arguments;
    }

    public void putArguments(List arguments) {
        this.arguments = new ArrayList(arguments);
    }

    public String toString() {
        if (arguments == null) {
            return functor;
        }
        StringBuffer text = new StringBuffer(functor).append('(');
        for (int i = 0; i < arguments.size(); i++) {
            text.append(i == 0 ? "" : ",").append(arguments.get(i));
        }
        return text.append(')').toString();
    }
}
