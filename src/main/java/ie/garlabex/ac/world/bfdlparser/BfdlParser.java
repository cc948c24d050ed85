package ie.garlabex.ac.world.bfdlparser;

import ie.garlabex.ac.world.bfdlparser.data.Actuator;
import ie.garlabex.ac.world.bfdlparser.data.BFECapability;
import ie.garlabex.ac.world.bfdlparser.data.BFMCapability;
import ie.garlabex.ac.world.bfdlparser.data.ChildCapability;
import ie.garlabex.ac.world.bfdlparser.data.KeyFrame;
import ie.garlabex.ac.world.bfdlparser.data.SingleAnimation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The tokens and shared statements of the four body-form description languages (.btp, .bfe, .bfm
 * and .idf). Tokens are names (which may hold _ and, after the first letter, the @ of node paths), numbers, "quoted strings", $n argument references and the symbols
 * <code>{ } ( ) ; , .</code> and <code>-&gt;</code>; <code>#</code> starts a comment to the end of
 * the line. Keywords are names that a statement begins with, so they may still name parts and
 * animations.
 */
public abstract class BfdlParser {
    /**
     * Kinds of the read-ahead token in _kind; only NAME and SYMBOL tokens can match at() and
     * accept().
     */
    private static final int NAME = 0, NUMBER = 1, STRING = 2, ARG = 3, SYMBOL = 4, EOF = 5;

    private final InputStream _in;
    private String _text;
    /**
     * _line and _column count from 1 and follow _pos. Every char, a tab included, adds one column.
     */
    private int _pos, _line, _column;

    // the next token, read ahead
    private int _kind;
    private String _image;
    /**
     * Where the read-ahead token starts, used in error messages. These move on with every
     * advance().
     */
    private int _tokenLine, _tokenColumn;

    // what the statements of .bfe and .idf files share
    protected Vector _keyFrames = new Vector();
    /**
     * This is 0 when there is no initialframe statement, and a later statement replaces an earlier
     * one.
     */
    protected int _initialFrame;
    protected Vector _singleAnimations = new Vector();

    protected BfdlParser(InputStream in) {
        _in = in;
    }

    /** Reads the whole file; a ParseException or TokenMgrError says where it breaks the grammar. */
    public void parse() throws ParseException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads to the end of the stream, then decodes the whole file as UTF-8 at once, so a
            // multi-byte character split between reads stays whole.
            for (int n; (n = _in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            _text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // An I/O failure becomes a ParseException with the stream's message and no position.
            throw new ParseException(e.getMessage());
        }
        _pos = 0;
        _line = _column = 1;
        // Reads the first token ahead, since every rule looks at _kind before it takes anything.
        advance();
        file();
        // file() may stop before the end, so tokens after the closing brace are an error.
        if (_kind != EOF) {
            throw error("the end of the file");
        }
    }

    /** The file's own grammar. */
    protected abstract void file() throws ParseException;

    private void advance() {
        // Skips whitespace and # comments. A comment stops before its newline, which the
        // whitespace branch then steps over, so the line count still rises.
        while (_pos < _text.length()) {
            char c = _text.charAt(_pos);
            if (c == '#') {
                while (_pos < _text.length() && _text.charAt(_pos) != '\n') {
                    step();
                }
            } else if (Character.isWhitespace(c)) {
                step();
            } else {
                break;
            }
        }
        // The position is taken after the skipping, so errors point at the token and not at the
        // blanks before it.
        _tokenLine = _line;
        _tokenColumn = _column;
        int start = _pos;
        if (_pos >= _text.length()) {
            _kind = EOF;
        } else {
            char c = _text.charAt(_pos);
            if (Character.isLetter(c) || c == '_') {
                _kind = NAME;
                // Digits, _ and @ may follow the first character but cannot start a name: "arm@2"
                // is one name, and "@arm" is a lexical error.
                while (_pos < _text.length() && (Character.isLetterOrDigit(_text.charAt(_pos)) || "_@".indexOf(_text.charAt(_pos)) >= 0)) {
                    step();
                }
            } else if (Character.isDigit(c) || (c == '-' && _pos + 1 < _text.length() && Character.isDigit(_text.charAt(_pos + 1)))) {
                _kind = NUMBER;
                step();
                digits();
                // The fraction is taken only when a digit follows the dot: "3.5" is one number,
                // but "3." is 3 followed by the symbol ".". There is no exponent.
                if (_pos + 1 < _text.length() && _text.charAt(_pos) == '.' && Character.isDigit(_text.charAt(_pos + 1))) {
                    step();
                    digits();
                }
            } else if (c == '$' && _pos + 1 < _text.length() && Character.isDigit(_text.charAt(_pos + 1))) {
                // "$12" is one ARG token; a $ with no digit after it is a lexical error.
                _kind = ARG;
                step();
                digits();
            } else if (c == '"') {
                _kind = STRING;
                // Strings have no escapes, so the first closing quote ends them. A newline or the
                // end of the file before that quote is a lexical error at the opening quote.
                do {
                    step();
                    if (_pos >= _text.length() || _text.charAt(_pos) == '\n') {
                        throw new TokenMgrError("Lexical error at line " + _tokenLine + ", column "
                                + _tokenColumn + ": the string is not closed on its line");
                    }
                } while (_text.charAt(_pos) != '"');
                step();
            } else if (_text.startsWith("->", _pos)) {
                _kind = SYMBOL;
                step();
                step();
            } else if ("{}();,.".indexOf(c) >= 0) {
                _kind = SYMBOL;
                step();
            } else {
                // _line and _column still equal the token's start here, since nothing was stepped.
                throw new TokenMgrError("Lexical error at line " + _line + ", column " + _column
                        + ". Encountered: \"" + c + "\"");
            }
        }
        // The image holds the raw text, quotes included for strings. At EOF it is empty.
        _image = _text.substring(start, _pos);
    }

    private void step() {
        // Only '\n' starts a new line, so in a file with \r\n line ends the '\r' counts as one
        // column.
        if (_text.charAt(_pos++) == '\n') {
            _line++;
            _column = 1;
        } else {
            _column++;
        }
    }

    private void digits() {
        while (_pos < _text.length() && Character.isDigit(_text.charAt(_pos))) {
            step();
        }
    }

    protected ParseException error(String expected) {
        String found = _kind == EOF ? "<EOF>" : "\"" + _image + "\"";
        return new ParseException("Encountered " + found + " at line " + _tokenLine + ", column "
                + _tokenColumn + ".\nWas expecting: " + expected);
    }

    /**
     * Returns the text of the token it consumes. Afterwards _tokenLine and _tokenColumn describe
     * the token after it.
     */
    private String take(int kind, String expected) throws ParseException {
        if (_kind != kind) {
            throw error(expected);
        }
        String image = _image;
        advance();
        return image;
    }

    /** Whether the next token is this name or symbol. */
    protected boolean at(String image) {
        // A quoted "seq" or a number never matches, so keywords are recognised only as bare names.
        return (_kind == NAME || _kind == SYMBOL) && _image.equals(image);
    }

    /** Takes the next token if it is this name or symbol. */
    protected boolean accept(String image) {
        if (!at(image)) {
            return false;
        }
        advance();
        return true;
    }

    protected void expect(String image) throws ParseException {
        if (!accept(image)) {
            throw error("\"" + image + "\"");
        }
    }

    protected String name() throws ParseException {
        return take(NAME, "a name");
    }

    /** A name with dots, such as a class name. */
    protected String dottedName() throws ParseException {
        // Spaces around dots are dropped, so "a . b" gives "a.b". Every dot must be followed by a
        // name.
        StringBuffer name = new StringBuffer(name());
        while (accept(".")) {
            name.append('.').append(name());
        }
        return name.toString();
    }

    protected String number() throws ParseException {
        return take(NUMBER, "a number");
    }

    protected int integer() throws ParseException {
        String number = number();
        // A fraction such as "2.5" fails here, and so does a value beyond int range, such as
        // "3000000000".
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            throw new ParseException(number + " at line " + _tokenLine + " is not a whole number");
        }
    }

    /** A quoted string, without its quotes. */
    protected String string() throws ParseException {
        String image = take(STRING, "a quoted string");
        return image.substring(1, image.length() - 1);
    }

    /** Names separated by commas, up to the ";". */
    protected Vector names() throws ParseException {
        Vector names = new Vector();
        // At least one name is required. With a trailing comma, the ";" is reported where a name
        // was expected.
        do {
            names.addElement(name());
        } while (accept(","));
        expect(";");
        return names;
    }

    /** (a, $1, 2.5, "x") as "(a,$1,2.5,"x")": an item is a $n reference, a name, a number or a string. */
    protected String argumentList() throws ParseException {
        StringBuffer list = new StringBuffer("(");
        expect("(");
        // An empty list "()" is allowed and gives "()". A comma must be followed by another
        // argument.
        if (!at(")")) {
            do {
                // Anything beyond the opening "(" means an item came before, so a comma separates
                // the two.
                if (list.length() > 1) {
                    list.append(',');
                }
                if (_kind == NAME) {
                    // Names may be dotted, as "a.b". Numbers, $n references and strings are copied
                    // as their raw text.
                    list.append(dottedName());
                } else if (_kind == NUMBER || _kind == ARG || _kind == STRING) {
                    list.append(_image);
                    advance();
                } else {
                    throw error("an argument");
                }
            } while (accept(","));
        }
        expect(")");
        return list.append(')').toString();
    }

    /** (n1, n2, ...) of count numbers as "(n1,n2,...)". */
    protected String numbers(int count) throws ParseException {
        StringBuffer list = new StringBuffer("(");
        expect("(");
        // Takes exactly count numbers: numbers(3) on (1, -2, 0.5) gives "(1,-2,0.5)". More or
        // fewer numbers is an error.
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                expect(",");
                list.append(',');
            }
            list.append(number());
        }
        expect(")");
        return list.append(')').toString();
    }

    /**
     * The statements of key-framed geometry: <code>keyframe N "uri";</code>,
     * <code>initialframe N;</code> and <code>[loop] animation NAME START STOP;</code>. Returns false
     * if the next statement is none of them.
     */
    protected boolean frameStatement(boolean loop) throws ParseException {
        // After loop only an animation may follow. The caller has already taken the loop keyword,
        // so when this returns false the keyword stays consumed.
        if (!loop && accept("keyframe")) {
            int frame = integer();
            // The frame number comes before the URI. Key frames keep the order written, and
            // repeated numbers are all kept.
            _keyFrames.addElement(new KeyFrame(frame, string()));
        } else if (!loop && accept("initialframe")) {
            _initialFrame = integer();
        } else if (accept("animation")) {
            String name = name();
            // START is read before STOP. Animations keep the order written, and names are not
            // checked for repeats.
            int start = integer();
            _singleAnimations.addElement(new SingleAnimation(name, start, integer(), loop));
        } else {
            return false;
        }
        expect(";");
        return true;
    }

    /**
     * <code>capability NAME(ARGS) [animation A] { ... }</code> after its keyword, with the lines
     * <code>actuator CLASS(ARGUMENTS);</code> and <code>perceptor CLASS;</code>, and in a body
     * form <code>child CHILD.CAPABILITY(ARGUMENTS);</code> and
     * <code>type TYPE.CAPABILITY(ARGUMENTS);</code>. ARGS is the number of arguments.
     */
    protected void capability(BFECapability capability) throws ParseException {
        // Reads, in file order, the name, the argument count in parentheses and then the optional
        // animation.
        capability.setName(name());
        expect("(");
        capability.setNumArgs(integer());
        expect(")");
        if (accept("animation")) {
            capability.setAnimation(name());
        }
        expect("{");
        // Each line of the block ends with ";", but the block's own closing brace takes none here.
        while (!accept("}")) {
            if (accept("actuator")) {
                String className = dottedName();
                capability.addActuator(new Actuator(className, argumentList()));
            } else if (accept("perceptor")) {
                capability.addPerceptor(dottedName());
            } else if (capability instanceof BFMCapability && (at("child") || at("type"))) {
                int type = name().equals("child") ? ChildCapability.CHILD : ChildCapability.TYPE;
                // CHILD and CAPABILITY are single names joined by exactly one dot, unlike
                // animation commands.
                String child = name();
                expect(".");
                String name = name();
                ((BFMCapability) capability).addCapability(
                        new ChildCapability(child, name, argumentList(), type));
            } else {
                throw error(capability instanceof BFMCapability
                        ? "\"actuator\", \"perceptor\", \"child\", \"type\" or \"}\""
                        : "\"actuator\", \"perceptor\" or \"}\"");
            }
            expect(";");
        }
    }

    public Enumeration getKeyFrames() {
        // In the order written.
        return _keyFrames.elements();
    }

    public int getInitialFrame() {
        // 0 unless the file has an initialframe statement.
        return _initialFrame;
    }
}
