// Part of the stand-in for the messaging server (not the real server), used by the library's tests.
// Covers: reading the statements of security and system authentication store scripts, one per
// line, in the form the library's script builders write them, and reporting what cannot be read.
package com.dortaria.diffusion.standin;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.types.ErrorReportImpl;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The statements of a store update script. A script has one statement per line (blank lines are
 * skipped); a statement is a sequence of words, quoted strings ({@code '...'} or {@code "..."}, a
 * backslash escaping the next character) and brackets. The store that applies a {@link Statement}
 * reads it token by token; what it cannot read or apply gives an {@link ErrorReport} with the line
 * and column (both counted from 1).
 */
final class SecurityScript {

    private SecurityScript() {
    }

    /**
     * A statement that cannot be read or applied.
     */
    static final class ScriptError extends Exception {

        private static final long serialVersionUID = 1L;

        private final int column;

        ScriptError(String message, int column) {
            super(message, null, false, false);
            this.column = column;
        }
    }

    /** A word, a quoted string or a bracket. */
    private static final class Token {
        private final String text;
        private final boolean quoted;
        private final int column;

        Token(String text, boolean quoted, int column) {
            this.text = text;
            this.quoted = quoted;
            this.column = column;
        }

        boolean isWord(String word) {
            return !quoted && text.equals(word);
        }
    }

    /**
     * One statement, read from the start.
     */
    static final class Statement {
        private final int line;
        private final int endColumn;
        private final List<Token> tokens;
        private int next;

        private Statement(int line, int endColumn, List<Token> tokens) {
            this.line = line;
            this.endColumn = endColumn;
            this.tokens = tokens;
        }

        /**
         * Takes the given words if they come next.
         *
         * @return whether they did
         */
        boolean accept(String... words) {
            for (int i = 0; i < words.length; i++) {
                if (next + i >= tokens.size() || !tokens.get(next + i).isWord(words[i])) {
                    return false;
                }
            }
            next += words.length;
            return true;
        }

        /**
         * Takes the given words, which must come next.
         */
        void expect(String... words) throws ScriptError {
            for (String word : words) {
                if (!accept(word)) {
                    throw error("Expected '" + word + "'");
                }
            }
        }

        /**
         * @return the quoted string that must come next
         */
        String string() throws ScriptError {
            if (next >= tokens.size() || !tokens.get(next).quoted) {
                throw error("Expected a quoted string");
            }
            return tokens.get(next++).text;
        }

        /**
         * @return whether a bracketed list comes next
         */
        boolean atList() {
            return next < tokens.size() && tokens.get(next).isWord("[");
        }

        /**
         * @return the quoted strings of the bracketed list that must come next
         */
        Set<String> strings() throws ScriptError {
            expect("[");
            final Set<String> result = new LinkedHashSet<>();
            while (!accept("]")) {
                result.add(string());
            }
            return result;
        }

        /**
         * @return the permissions named (unquoted) by the bracketed list that must come next
         */
        <E extends Enum<E>> Set<E> permissions(Class<E> type) throws ScriptError {
            expect("[");
            final Set<E> result = EnumSet.noneOf(type);
            while (!accept("]")) {
                if (next >= tokens.size() || tokens.get(next).quoted) {
                    throw error("Expected a permission");
                }
                try {
                    result.add(Enum.valueOf(type, tokens.get(next).text));
                }
                catch (IllegalArgumentException e) {
                    throw error("Unknown permission '" + tokens.get(next).text + "'");
                }
                next++;
            }
            return result;
        }

        /**
         * Checks that the statement has nothing more.
         */
        void end() throws ScriptError {
            if (next < tokens.size()) {
                throw error("Unexpected '" + tokens.get(next).text + "'");
            }
        }

        /**
         * @return an error at the next token (or the end of the line)
         */
        ScriptError error(String message) {
            return new ScriptError(message, next < tokens.size() ? tokens.get(next).column : endColumn);
        }

        /**
         * @return the report of an error in this statement
         */
        private ErrorReport report(ScriptError error) {
            return new ErrorReportImpl(error.getMessage(), line, error.column);
        }

        /**
         * @return an error in the statement as a whole, reported at its start
         */
        ScriptError failure(String message) {
            return new ScriptError(message, tokens.get(0).column);
        }
    }

    /** Applies a statement to what a store is updating. */
    @FunctionalInterface
    interface Applier {
        void apply(Statement statement) throws ScriptError;
    }

    /**
     * Reads the statements of a script and applies them in turn.
     *
     * @param script the script
     * @param applier applies a statement
     * @return the reports of the lines that cannot be read and of the statements that cannot be
     *         applied
     */
    static List<ErrorReport> apply(String script, Applier applier) {
        final List<ErrorReport> errors = new ArrayList<>();
        for (Statement statement : read(script, errors)) {
            try {
                applier.apply(statement);
            }
            catch (ScriptError e) {
                errors.add(statement.report(e));
            }
        }
        return errors;
    }

    /**
     * Reads the statements of a script.
     *
     * @param script the script
     * @param errors receives the reports of lines that cannot be read
     * @return the statements of the lines that could be read
     */
    private static List<Statement> read(String script, List<ErrorReport> errors) {
        final List<Statement> statements = new ArrayList<>();
        final String[] lines = script.split("\r?\n", -1);
        for (int l = 0; l < lines.length; l++) {
            final String text = lines[l];
            final List<Token> tokens = new ArrayList<>();
            int i = 0;
            try {
                while (i < text.length()) {
                    final char c = text.charAt(i);
                    if (Character.isWhitespace(c)) {
                        i++;
                    }
                    else if (c == '[' || c == ']') {
                        tokens.add(new Token(String.valueOf(c), false, i + 1));
                        i++;
                    }
                    else if (c == '\'' || c == '"') {
                        final StringBuilder s = new StringBuilder();
                        int j = i + 1;
                        while (j < text.length() && text.charAt(j) != c) {
                            if (text.charAt(j) == '\\') {
                                j++;
                            }
                            if (j < text.length()) {
                                s.append(text.charAt(j));
                                j++;
                            }
                        }
                        if (j >= text.length()) {
                            throw new ScriptError("Unterminated string", i + 1);
                        }
                        tokens.add(new Token(s.toString(), true, i + 1));
                        i = j + 1;
                    }
                    else if (Character.isLetterOrDigit(c) || c == '_') {
                        int j = i;
                        while (j < text.length() && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_')) {
                            j++;
                        }
                        tokens.add(new Token(text.substring(i, j), false, i + 1));
                        i = j;
                    }
                    else {
                        throw new ScriptError("Unexpected character '" + c + "'", i + 1);
                    }
                }
            }
            catch (ScriptError e) {
                errors.add(new ErrorReportImpl(e.getMessage(), l + 1, e.column));
                continue;
            }
            if (!tokens.isEmpty()) {
                statements.add(new Statement(l + 1, text.length() + 1, tokens));
            }
        }
        return statements;
    }
}
