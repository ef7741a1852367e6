/*
 * Encodes the result of creating a topic view as a list of error reports, optionally followed by
 * the view itself. The view section is present only when the error list is empty, so reader and
 * writer branch on the same condition to stay aligned. A view is laid out as name, specification,
 * then roles, and readView and writeView must keep that order in step.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.features.control.topics.views.TopicView;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.types.ErrorReportSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Serialiser for {@link CreateTopicViewResult}.
 */
@CommandSerialiser(spec = "create-topic-view-result", valueType = CreateTopicViewResult.class)
public final class CreateTopicViewResultSerialiser extends AbstractSerialiser<CreateTopicViewResult> {

    private final ErrorReportSerialiser errorReportSerialiser;

    /**
     * Constructor.
     */
    public CreateTopicViewResultSerialiser(ErrorReportSerialiser errorReportSerialiser) {
        this.errorReportSerialiser = errorReportSerialiser;
    }

    @Override
    protected CreateTopicViewResult readUnchecked(InputStream in) throws IOException {
        final List<ErrorReport> errors = readList(in, errorReportSerialiser);
        final TopicView topicView;
        // With errors present no view bytes were written, so nothing more is read and the view
        // stays null.
        if (errors.isEmpty()) {
            topicView = readView(in);
        }
        else {
            topicView = null;
        }
        return new CreateTopicViewResult(topicView, errors);
    }

    @Override
    public void write(OutputStream out, CreateTopicViewResult value) throws IOException {
        writeCollection(out, errorReportSerialiser, value.getErrors());
        // When the list is empty the view is written unconditionally, so getView must then return
        // a non-null view.
        if (value.getErrors().isEmpty()) {
            writeView(out, value.getView());
        }
    }

    private static TopicView readView(InputStream in) throws IOException {
        final String name = EncodedDataCodec.readString(in);
        final String specification = EncodedDataCodec.readString(in);
        // Copying into a HashSet drops duplicates and order: roles written as a, b, a read back as
        // the set {a, b}.
        final Set<String> roles = new HashSet<>(readStrings(in));
        return new TopicViewImpl(name, specification, roles);
    }

    private static void writeView(OutputStream out, TopicView view) throws IOException {
        EncodedDataCodec.writeString(out, view.getName());
        EncodedDataCodec.writeString(out, view.getSpecification());
        writeStrings(out, view.getRoles());
    }
}
