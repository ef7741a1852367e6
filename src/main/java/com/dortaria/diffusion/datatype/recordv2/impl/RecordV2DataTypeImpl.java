/*
 * Plugs RecordV2 into the generic data-type framework and adds schema parsing, builders and
 * optional schema validation. The only per-instance state is the validation consumer that validate
 * runs. The public constructor installs a no-op check. withSchema returns a separate instance
 * whose check reads the value through the schema, and leaves the instance it was called on
 * unchanged. Every parser and builder is created fresh per call, so no instance shares them.
 */
package com.dortaria.diffusion.datatype.recordv2.impl;

import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.internal.AbstractDataType;
import com.dortaria.diffusion.datatype.recordv2.RecordV2;
import com.dortaria.diffusion.datatype.recordv2.RecordV2Builder;
import com.dortaria.diffusion.datatype.recordv2.RecordV2DataType;
import com.dortaria.diffusion.datatype.recordv2.impl.schema.SchemaBuilderImpl;
import com.dortaria.diffusion.datatype.recordv2.impl.schema.SchemaParser;
import com.dortaria.diffusion.datatype.recordv2.schema.Schema;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaBuilder;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaParseException;

import java.util.Collections;
import java.util.Objects;
import java.util.function.Consumer;

import net.jcip.annotations.Immutable;

/**
 * Implementation of the RecordV2DataType
 */
@Immutable
public final class RecordV2DataTypeImpl extends AbstractDataType<RecordV2, RecordV2Impl>
        implements RecordV2DataType {

    /**
     * Called by validate; it passes by returning normally and fails by throwing.
     */
    private final Consumer<RecordV2> validation;

    /**
     * Constructor.
     */
    public RecordV2DataTypeImpl() {
        this(record -> {});
    }

    private RecordV2DataTypeImpl(Consumer<RecordV2> validationFunction) {
        super(
                "record_v2",
                RecordV2.class,
                RecordV2Impl.class,
                RecordV2Impl::new,
                RecordV2Impl.class::cast,
                RecordV2.class::cast,
                Collections.emptyMap(),
                true);
        validation = validationFunction;
    }

    @Override
    public void validate(RecordV2 value) throws InvalidDataException {
        // requireNonNull rejects null with NullPointerException before the consumer runs, so null
        // fails even under the no-op validation.
        validation.accept(Objects.requireNonNull(value));
    }

    @Override
    public Schema parseSchema(String json) throws SchemaParseException {
        // A new parser per call means no parsing state is carried between calls.
        return new SchemaParser().parse(json);
    }

    @Override
    public SchemaBuilder schemaBuilder() {
        return new SchemaBuilderImpl();
    }

    @Override
    public RecordV2Builder valueBuilder() {
        return new RecordV2BuilderImpl();
    }

    @Override
    public RecordV2DataType withSchema(Schema schema) {
        // The model is discarded; only an InvalidDataException thrown by asValidatedModel matters,
        // and it propagates out of validate.
        return new RecordV2DataTypeImpl(record -> record.asValidatedModel(schema));
    }
}
