/*
 * Exercises static entry points of Diffusion that need no server: the credentials factory, topic
 * specification building, string escaping, role list formatting and parsing, and proxy
 * authentication headers. Each test calls these helpers directly and asserts on returned values or
 * thrown exceptions.
 */
package com.dortaria.diffusion.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.Credentials;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Credentials, topic specifications, escaping, roles and proxy authentication reached through
 * {@link Diffusion}.
 */
class CredentialsAndSpecificationsTest {

    @Test
    void credentials() {
        final Credentials.Factory credentials = Diffusion.credentials();
        assertEquals(Credentials.Type.NONE, credentials.noCredentials().getType());
        // No credentials encode to an empty byte array, not to null.
        assertArrayEquals(new byte[0], credentials.noCredentials().toBytes());

        final Credentials password = credentials.password("p\u00e4ss");
        assertEquals(Credentials.Type.PLAIN_PASSWORD, password.getType());
        // The password's byte form is its UTF-8 encoding, so the non-ASCII character takes two
        // bytes.
        assertArrayEquals("p\u00e4ss".getBytes(StandardCharsets.UTF_8), password.toBytes());
        // Two passwords built from the same text compare equal, so credentials have value
        // equality.
        assertEquals(password, credentials.password("p\u00e4ss"));

        final Credentials custom = credentials.custom(new byte[] {1, 2});
        assertEquals(Credentials.Type.CUSTOM, custom.getType());
        assertArrayEquals(new byte[] {1, 2}, custom.toBytes());
    }

    @Test
    void topicSpecificationPropertiesAreNormalised() {
        // Values set in any letter case come back lower case, and the expected map below holds
        // only three of the seven keys set: PERSISTENT, COMPRESSION, SCHEMA and
        // TIDY_ON_UNSUBSCRIBE are absent for this JSON specification.
        final TopicSpecification specification = Diffusion.newTopicSpecification(TopicType.JSON)
            .withProperty(TopicSpecification.PERSISTENT, "TRUE")
            .withProperty(TopicSpecification.CONFLATION, "OFF")
            .withProperty(TopicSpecification.COMPRESSION, "low")
            .withProperty(TopicSpecification.SCHEMA, "{}")
            .withProperties(Map.of(
                TopicSpecification.DONT_RETAIN_VALUE, "true",
                TopicSpecification.OWNER, "$Principal is 'x'",
                TopicSpecification.TIDY_ON_UNSUBSCRIBE, "false"));
        assertEquals(TopicType.JSON, specification.getType());
        assertEquals(Map.of(
            TopicSpecification.CONFLATION, "off",
            TopicSpecification.DONT_RETAIN_VALUE, "true",
            TopicSpecification.OWNER, "$Principal is 'x'"), specification.getProperties());

        // withoutProperties drops OWNER and accepts PRIORITY even though it was never set.
        assertEquals(
            Map.of(TopicSpecification.CONFLATION, "off", TopicSpecification.DONT_RETAIN_VALUE, "true"),
            specification.withoutProperties(TopicSpecification.OWNER, TopicSpecification.PRIORITY).getProperties());
        // Unlike the JSON case above, SCHEMA is kept for a RECORD_V2 specification.
        assertEquals(
            Map.of(TopicSpecification.SCHEMA, "{}"),
            Diffusion.newTopicSpecification(TopicType.RECORD_V2)
                .withProperty(TopicSpecification.SCHEMA, "{}").getProperties());
        assertEquals(
            Map.of(TopicSpecification.CONFLATION, "conflate"),
            Diffusion.newTopicSpecification(TopicType.TIME_SERIES)
                .withProperty(TopicSpecification.CONFLATION, "Conflate").getProperties());
    }

    @Test
    void invalidTopicPropertiesAreRejected() {
        final TopicSpecification specification = Diffusion.newTopicSpecification(TopicType.STRING);
        assertThrows(IllegalArgumentException.class, () -> specification.withProperty("NOT_A_KEY", "x"));
        assertThrows(NullPointerException.class, () -> specification.withProperty(TopicSpecification.OWNER, null));
        // A map key spelled "persistent" is rejected as well, through withProperties.
        assertThrows(IllegalArgumentException.class, () -> specification.withProperties(Map.of("persistent", "false")));
    }

    @Test
    void escapeAndRoles() {
        // Single quote, double quote and backslash each gain a backslash prefix; other text is
        // unchanged.
        assertEquals("a\\'b\\\"c\\\\", Diffusion.escape("a'b\"c\\"));
        assertEquals("plain", Diffusion.escape("plain"));

        final String roles = Diffusion.rolesToString(Set.of("b", "a'x"));
        // Roles come out double-quoted, escaped and comma separated, in the order a'x then b
        // whatever the set's iteration order.
        assertEquals("\"a\\'x\",\"b\"", roles);
        assertEquals(Set.of("b", "a'x"), Diffusion.stringToRoles(roles));
        // Parsing accepts single or double quotes, spaces around entries and an empty role.
        assertEquals(Set.of("a", "b c", ""), Diffusion.stringToRoles(" 'a', \"b c\",''"));
        assertThrows(IllegalArgumentException.class, () -> Diffusion.stringToRoles("\"unclosed"));
    }

    @Test
    void proxyBasicAuthentication() {
        // The handler factory is given null, and its response to an empty challenge map is one
        // Proxy-Authorization header using the Basic scheme.
        assertEquals(
            Map.of("Proxy-Authorization", "Basic dXNlcjpwYXNz"),
            Diffusion.proxyAuthentication().basic("user", "pass").createHandler(null).getResponse(Map.of()));
    }
}
