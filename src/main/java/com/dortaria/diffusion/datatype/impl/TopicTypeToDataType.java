package com.dortaria.diffusion.datatype.impl;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;

import java.util.EnumMap;

import net.jcip.annotations.Immutable;

/**
 * Mapping of TopicType to DataType.
 *
 */
@Immutable
public final class TopicTypeToDataType {

	/**
	 * Topic types with no data type of the same lower-case name have no entry, so get returns null
	 * for them.
	 */
	private final EnumMap<TopicType, DataType<?>> mapping = new EnumMap<>(TopicType.class);

	/**
	 * Constructor.
	 *
	 * @param dataTypes the data types to look up by topic type name
	 */
	public TopicTypeToDataType(DataTypes dataTypes) {

		for (TopicType tt : TopicType.values()) {
			try {
				// The data type name must equal the lower-cased enum constant name, e.g. JSON
				// becomes "json" and RECORD_V2 becomes "record_v2".
				this.mapping.put(tt, dataTypes.getByName(tt.name().toLowerCase()));
			} catch (IllegalArgumentException e) {
				// Ignore topic types not built into DataTypes
			}
		}
	}

	/**
	 * @param type the topic type
	 * @return the DataType corresponding to the provided topic type
	 */
	public DataType<?> get(TopicType type) {
		return this.mapping.get(type);
	}

}
