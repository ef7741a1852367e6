package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * Command for setting the conflation of a client.
 */
@Immutable
public final class SetClientQueueConflationRequest extends AbstractSessionIdRequest {
    private final boolean conflate;

    /**
     * Constructor.
     *
     * @param sessionId The session ID
     * @param conflate Flag indicating whether the client queue should be conflated.
     */
    public SetClientQueueConflationRequest(InternalSessionId sessionId, boolean conflate) {
        super(sessionId);
        this.conflate = conflate;
    }

    /**
     * @return Flag indicating whether the client queue should be conflated.
     */
    public boolean getConflate() {
        return conflate;
    }

    @Override
    public int hashCode() {
        // true adds 1 and false adds 0 to the session ID hash scaled by 31.
        return super.hashCode() * 31 + (conflate ? 1 : 0);
    }

    @Override
    public boolean equals(Object o) {
        // The cast assumes super.equals returned false for any other class.
        return super.equals(o)
            && (conflate == ((SetClientQueueConflationRequest)o).conflate);
    }

    @Override
    protected void appendStringDetails(StringBuilder result) {
        super.appendStringDetails(result);
        // Adds the flag after the session details, e.g. ", true".
        result.append(", ").append(conflate);
    }
}
