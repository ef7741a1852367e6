// Part of the stand-in for the messaging server (not the real server), used by the library's tests.
// Covers: session filters: parsing a filter expression and matching it against a session's
// properties and roles, for every operation that selects sessions by filter.
package com.dortaria.diffusion.standin;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.types.ErrorReportImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * A parsed session filter, matched against the properties and roles of a stand-in session.
 * <p>
 * Grammar (keywords in any case):
 *
 * <pre>
 * filter  := or
 * or      := and ('or' and)*
 * and     := unary ('and' unary)*
 * unary   := 'not' unary | '(' or ')' | 'all' | 'has' 'roles' roles | NAME compare
 * compare := ('is' | 'eq' | 'ne') STRING | 'in' list
 * roles   := STRING | list
 * list    := '[' (STRING (',' STRING)*)? ']'
 * </pre>
 *
 * A NAME is a property name, fixed (such as {@code $Principal}) or user, made of letters, digits
 * and {@code _ $ . -}. A STRING is quoted with {@code '} or {@code "}; a backslash takes the next
 * character literally (the form {@code Diffusion.escape} produces). A comparison with a property the
 * session does not have is false, and {@code ne} is its negation. {@code has roles} is true if the
 * session has every role named (its roles are the {@code $Roles} property, see
 * {@link ClientControlService#roles}).
 */
public final class SessionFilter {

    private final String expression;
    private final Predicate<StandInSession> predicate;

    private SessionFilter(String expression, Predicate<StandInSession> predicate) {
        this.expression = expression;
        this.predicate = predicate;
    }

    /**
     * Parses a session filter.
     *
     * @param filter the filter expression
     * @return the filter
     * @throws InvalidFilterException if the expression cannot be parsed
     */
    public static SessionFilter parse(String filter) throws InvalidFilterException {
        return new SessionFilter(filter, new Parser(filter).parse());
    }

    /**
     * Applies an action to every open session of a server that a filter selects.
     *
     * @param server the server
     * @param filter the filter expression
     * @param action the action
     * @return the number of sessions selected, or the filter's parser errors
     */
    static CountOrParserErrors forEach(StandInServer server, String filter, Consumer<StandInSession> action) {
        final SessionFilter sessionFilter;
        try {
            sessionFilter = parse(filter);
        }
        catch (InvalidFilterException e) {
            return new CountOrParserErrors(e.getErrorReports());
        }
        final List<StandInSession> selected =
            server.getSessions().stream().filter(sessionFilter::matches).collect(Collectors.toList());
        selected.forEach(action);
        return new CountOrParserErrors(selected.size());
    }

    /**
     * @param session a session
     * @return true if the filter selects the session
     */
    public boolean matches(StandInSession session) {
        return predicate.test(session);
    }

    @Override
    public String toString() {
        return "SessionFilter[" + expression + "]";
    }

    /** The kinds of token. */
    private enum Kind {
        WORD, STRING, OPEN, CLOSE, OPEN_LIST, CLOSE_LIST, COMMA, END
    }

    /** A token and where it starts. */
    private static final class Token {
        private final Kind kind;
        private final String text;
        private final int offset;

        Token(Kind kind, String text, int offset) {
            this.kind = kind;
            this.text = text;
            this.offset = offset;
        }

        boolean isKeyword(String keyword) {
            return kind == Kind.WORD && text.equalsIgnoreCase(keyword);
        }

        String describe() {
            switch (kind) {
            case END:
                return "the end of the filter";
            case STRING:
                return "a string";
            default:
                return "'" + text + "'";
            }
        }
    }

    /** A recursive descent parser over the tokens of one expression. */
    private static final class Parser {
        private final String text;
        private final List<Token> tokens;
        private int next;

        Parser(String text) {
            this.text = text;
            this.tokens = tokenise();
        }

        Predicate<StandInSession> parse() {
            final Predicate<StandInSession> result = or();
            if (peek().kind != Kind.END) {
                throw error(peek(), "Unexpected " + peek().describe());
            }
            return result;
        }

        private Predicate<StandInSession> or() {
            Predicate<StandInSession> result = and();
            while (peek().isKeyword("or")) {
                next++;
                result = result.or(and());
            }
            return result;
        }

        private Predicate<StandInSession> and() {
            Predicate<StandInSession> result = unary();
            while (peek().isKeyword("and")) {
                next++;
                result = result.and(unary());
            }
            return result;
        }

        private Predicate<StandInSession> unary() {
            final Token token = take();
            if (token.kind == Kind.OPEN) {
                final Predicate<StandInSession> inner = or();
                expect(Kind.CLOSE, "')'");
                return inner;
            }
            if (token.kind != Kind.WORD) {
                throw error(token, "Expected a property name, 'all', 'has', 'not' or '(' but found " +
                    token.describe());
            }
            if (token.isKeyword("not")) {
                return unary().negate();
            }
            if (token.isKeyword("all")) {
                return session -> true;
            }
            if (token.isKeyword("has")) {
                final Token roles = take();
                if (!roles.isKeyword("roles")) {
                    throw error(roles, "Expected 'roles' but found " + roles.describe());
                }
                final List<String> wanted =
                    peek().kind == Kind.STRING ? Collections.singletonList(take().text) : list();
                return session -> ClientControlService.roles(session).containsAll(wanted);
            }
            return comparison(token.text);
        }

        private Predicate<StandInSession> comparison(String name) {
            final Token operator = take();
            if (operator.isKeyword("is") || operator.isKeyword("eq")) {
                final String value = expect(Kind.STRING, "a string").text;
                return session -> value.equals(session.getProperties().get(name));
            }
            if (operator.isKeyword("ne")) {
                final String value = expect(Kind.STRING, "a string").text;
                return session -> !value.equals(session.getProperties().get(name));
            }
            if (operator.isKeyword("in")) {
                final List<String> values = list();
                return session -> values.contains(session.getProperties().get(name));
            }
            throw error(operator, "Expected 'is', 'eq', 'ne' or 'in' after '" + name + "' but found " +
                operator.describe());
        }

        private List<String> list() {
            expect(Kind.OPEN_LIST, "'['");
            final List<String> values = new ArrayList<>();
            if (peek().kind == Kind.CLOSE_LIST) {
                next++;
                return values;
            }
            while (true) {
                values.add(expect(Kind.STRING, "a string").text);
                final Token separator = take();
                if (separator.kind == Kind.CLOSE_LIST) {
                    return values;
                }
                if (separator.kind != Kind.COMMA) {
                    throw error(separator, "Expected ',' or ']' but found " + separator.describe());
                }
            }
        }

        private Token peek() {
            return tokens.get(next);
        }

        private Token take() {
            final Token token = tokens.get(next);
            if (token.kind != Kind.END) {
                next++;
            }
            return token;
        }

        private Token expect(Kind kind, String description) {
            final Token token = take();
            if (token.kind != kind) {
                throw error(token, "Expected " + description + " but found " + token.describe());
            }
            return token;
        }

        private List<Token> tokenise() {
            final List<Token> result = new ArrayList<>();
            int i = 0;
            while (i < text.length()) {
                final char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                }
                else if (c == '\'' || c == '"') {
                    final StringBuilder value = new StringBuilder();
                    int j = i + 1;
                    while (true) {
                        if (j >= text.length()) {
                            throw error(i, "Unterminated string");
                        }
                        final char d = text.charAt(j);
                        if (d == c) {
                            break;
                        }
                        if (d == '\\' && j + 1 < text.length()) {
                            j++;
                        }
                        value.append(text.charAt(j));
                        j++;
                    }
                    result.add(new Token(Kind.STRING, value.toString(), i));
                    i = j + 1;
                }
                else if (isNameCharacter(c)) {
                    int j = i;
                    while (j < text.length() && isNameCharacter(text.charAt(j))) {
                        j++;
                    }
                    result.add(new Token(Kind.WORD, text.substring(i, j), i));
                    i = j;
                }
                else {
                    final Kind kind = symbol(c);
                    if (kind == null) {
                        throw error(i, "Unexpected character '" + c + "'");
                    }
                    result.add(new Token(kind, String.valueOf(c), i));
                    i++;
                }
            }
            result.add(new Token(Kind.END, "", text.length()));
            return result;
        }

        private static Kind symbol(char c) {
            switch (c) {
            case '(':
                return Kind.OPEN;
            case ')':
                return Kind.CLOSE;
            case '[':
                return Kind.OPEN_LIST;
            case ']':
                return Kind.CLOSE_LIST;
            case ',':
                return Kind.COMMA;
            default:
                return null;
            }
        }

        private static boolean isNameCharacter(char c) {
            return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.' || c == '-';
        }

        private InvalidFilterException error(Token token, String message) {
            return error(token.offset, message);
        }

        /** An error at an offset, reported with a 1-based line and column. */
        private InvalidFilterException error(int offset, String message) {
            int line = 1;
            int lineStart = 0;
            for (int i = 0; i < offset; i++) {
                if (text.charAt(i) == '\n') {
                    line++;
                    lineStart = i + 1;
                }
            }
            return new InvalidFilterException(message, line, offset - lineStart + 1);
        }
    }

    /**
     * Thrown by {@link #parse} for a filter that cannot be parsed. Its error reports are what the
     * server sends the client (in a {@code CountOrParserErrors} or {@code SessionFetchQueryResult}),
     * from which the client makes its own {@code InvalidFilterException}.
     */
    public static final class InvalidFilterException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        private final transient List<ErrorReport> errorReports;

        InvalidFilterException(String message, int line, int column) {
            super(message);
            errorReports = Collections.singletonList(new ErrorReportImpl(message, line, column));
        }

        /**
         * @return the error reports, each with a 1-based line and column
         */
        public List<ErrorReport> getErrorReports() {
            return errorReports;
        }
    }
}
