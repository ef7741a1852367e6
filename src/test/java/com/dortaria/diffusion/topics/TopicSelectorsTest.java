/*
 * Parses topic selector expressions with the shared TopicSelectors instance and checks which topic
 * paths each one selects. The leading character picks the kind: > a path, ? a split path pattern,
 * * a full path pattern, and # a selector set, with a plain path as the default. assertSelects and
 * assertRejects loop over the paths and name both the selector and the path in any failure.
 */
package com.dortaria.diffusion.topics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.TopicSelectors;

import org.junit.jupiter.api.Test;

/**
 * Topic selectors parsed through {@link Diffusion#topicSelectors()}.
 */
class TopicSelectorsTest {

    private static final TopicSelectors SELECTORS = Diffusion.topicSelectors();

    private static void assertSelects(TopicSelector selector, String... paths) {
        for (String path : paths) {
            assertTrue(selector.selects(path), selector + " should select " + path);
        }
    }

    private static void assertRejects(TopicSelector selector, String... paths) {
        for (String path : paths) {
            assertFalse(selector.selects(path), selector + " should not select " + path);
        }
    }

    @Test
    void pathSelector() {
        final TopicSelector selector = SELECTORS.parse(">a/b");
        assertEquals(TopicSelector.Type.PATH, selector.getType());
        assertEquals(selector, SELECTORS.parse("a/b"));
        // Leading and trailing slashes are ignored, but only the exact path is selected, not its
        // children or longer names.
        assertSelects(selector, "a/b", "/a/b/");
        assertRejects(selector, "a", "a/bc", "a/b/c");
    }

    @Test
    void splitPathPattern() {
        // Each slash-separated part is a regular expression matched against one path segment, so
        // b.* matches bx but not extra segments. The literal first segment a is the path prefix.
        final TopicSelector selector = SELECTORS.parse("?a/b.*/c");
        assertEquals(TopicSelector.Type.SPLIT_PATH_PATTERN, selector.getType());
        assertEquals("a", selector.getPathPrefix());
        assertSelects(selector, "a/b/c", "a/bx/c");
        assertRejects(selector, "a/x/c", "a/b/c/d", "a/b", "b/b/c");

        // A trailing / selects only the descendants of matching paths, while a trailing // selects
        // the matches and their descendants.
        assertSelects(SELECTORS.parse("?a/.*/"), "a/b/c", "a/b/c/d");
        assertRejects(SELECTORS.parse("?a/.*/"), "a", "a/b");
        assertSelects(SELECTORS.parse("?a/(?:x|y)/z//"), "a/x/z", "a/y/z/w");
        assertRejects(SELECTORS.parse("?a/(?:x|y)/z//"), "a/w/z", "a/x");
        assertSelects(SELECTORS.parse("?a/b//"), "a/b", "a/b/c");
        assertRejects(SELECTORS.parse("?a/b//"), "a/bc", "a");
    }

    @Test
    void fullPathPattern() {
        // The regular expression covers the whole path, so .* may cross slashes, as in a/bc/d, but
        // the match must start at the first segment.
        final TopicSelector selector = SELECTORS.parse("*a/b.*");
        assertEquals(TopicSelector.Type.FULL_PATH_PATTERN, selector.getType());
        assertSelects(selector, "a/b", "a/bc/d");
        assertRejects(selector, "a", "a/c", "x/a/b");

        assertSelects(SELECTORS.parse("*a/.*//"), "a/b", "a/b/c");
        assertRejects(SELECTORS.parse("*a/.*//"), "a", "ab");
        // The alternation a|b spans the whole pattern, and // adds descendants.
        assertSelects(SELECTORS.parse("*a|b//"), "a/x", "b/x");
        assertSelects(SELECTORS.parse("*.*/c"), "a/b/c", "x/c");
        assertRejects(SELECTORS.parse("*.*/c"), "c", "a/c/d");
    }

    @Test
    void selectorSetAndAnyOf() {
        // //// separates the members of a set; a is the prefix shared by both members.
        final TopicSelector set = SELECTORS.parse("#>a/b////?a/c/.*");
        assertEquals(TopicSelector.Type.SELECTOR_SET, set.getType());
        assertEquals("a", set.getPathPrefix());
        assertSelects(set, "a/b", "a/c/d");
        assertRejects(set, "a", "a/c", "a/b/c");

        // anyOf builds an equal set whatever the order of its members and whether they are given
        // as expressions or parsed selectors; a nested set and a repeated >a/b are flattened into
        // it.
        assertEquals(set, SELECTORS.anyOf(">a/b", "?a/c/.*"));
        assertEquals(set, SELECTORS.anyOf(SELECTORS.parse(">a/b"), SELECTORS.anyOf("?a/c/.*", ">a/b")));
        assertEquals("#>a/b////?a/c/.*", set.getExpression());
    }

    @Test
    void badSelectorsAreRejected() {
        for (String expression : new String[] {
            "", ">", ">a//b", "$a", "?a/(", "?a//b", "?a/.*//c", "*[a", "*a.*////b",
        }) {
            // Each expression is malformed in its own way: empty, an empty path or segment, an
            // unknown leading character, a broken regular expression, or a // qualifier followed
            // by more text.
            assertThrows(IllegalArgumentException.class, () -> SELECTORS.parse(expression), expression);
        }
        // One bad member makes the whole anyOf call fail.
        assertThrows(IllegalArgumentException.class, () -> SELECTORS.anyOf(">a", "?("));
    }
}
