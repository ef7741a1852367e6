// Part of the stand-in for the messaging server (not the real server), used by the library's tests.
// Covers: the update constraints that look beyond the topic's bytes: a session lock held by the
// updating session (locked), and parts of a JSON value (partial JSON, with and without pointers).
package com.dortaria.diffusion.standin;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.constraints.Locked;
import com.dortaria.diffusion.constraints.PartialJSONImpl;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Map;

/**
 * Evaluates the {@link Locked} and {@link PartialJSONImpl} constraints for {@link TopicsService}.
 * <p>
 * A locked constraint is satisfied if the updating session owns the named lock with the
 * constraint's sequence (that grant, not an earlier one). A partial JSON constraint is satisfied if
 * the topic is a JSON topic with a value in which every "with" pointer names a value equal to the
 * given one (numbers compared by value) and no "without" pointer names anything.
 */
final class UpdateConstraints {

    private UpdateConstraints() {
    }

    /**
     * @param server the server, for its session locks
     * @param session the updating session
     * @param topic the topic, or null if there is none
     * @param constraint a constraint other than the kinds {@link TopicsService} evaluates itself
     * @return whether it is satisfied
     */
    static boolean satisfies(
        StandInServer server,
        StandInSession session,
        StandInTopic topic,
        UpdateConstraint constraint) {

        if (constraint instanceof Locked) {
            final Locked locked = (Locked) constraint;
            return server.feature(SessionLocksService.class)
                .isOwner(session, locked.getLockName(), locked.getSequence());
        }
        if (constraint instanceof PartialJSONImpl) {
            return matches(topic, (PartialJSONImpl) constraint);
        }
        return false;
    }

    private static boolean matches(StandInTopic topic, PartialJSONImpl partial) {
        if (topic == null || topic.getType() != TopicType.JSON || topic.getValue() == null) {
            return false;
        }
        try {
            final JsonNode value = JsonPatch.read(topic.getValue());
            for (Map.Entry<String, ArrayIBytes> with : partial.getWithValues().entrySet()) {
                final JsonNode part = JsonPatch.at(value, JSONPointer.parse(with.getKey()));
                if (part == null || !JsonPatch.equal(part, JsonPatch.read(with.getValue()))) {
                    return false;
                }
            }
            for (String without : partial.getWithoutValues()) {
                if (JsonPatch.at(value, JSONPointer.parse(without)) != null) {
                    return false;
                }
            }
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }
}
