/*
 * Converts timeline and label data in two steps: toModel turns JPA entities into model objects,
 * and toApiV1 turns those models into internal API v1 types. Each method only asks the injected
 * Orika MapperFacade to map the input to the target class. Field matching and any type conversion
 * therefore come entirely from how that facade is configured.
 */
package se.tortevio.esl.mapper;

import ma.glasnost.orika.MapperFacade;

import org.springframework.stereotype.Component;

import se.tortevio.esl.timeline.entity.PricerLabelTimelineEventEntity;
import se.tortevio.esl.timeline.entity.PricerLabelTimelineStatsEntity;
import se.tortevio.esl.timeline.entity.StoreTimelineEventEntity;
import se.tortevio.esl.timeline.entity.StoreTimelineStatsEntity;
import se.tortevio.esl.timeline.model.PricerLabelTimelineEvent;
import se.tortevio.esl.timeline.model.PricerLabelTimelineStats;
import se.tortevio.esl.timeline.model.StoreTimelineEvent;
import se.tortevio.esl.timeline.model.StoreTimelineStats;
import se.tortevio.jpa.entity.PricerLabelPersistentPropertiesEntity;
import se.tortevio.pricerlabel.PricerLabelPersistentProperties;
import se.tortevio.ts.api.internal.timeline.v1.model.LabelTimelineEventV1;
import se.tortevio.ts.api.internal.timeline.v1.model.LabelTimelineStatsV1;
import se.tortevio.ts.api.internal.timeline.v1.model.StoreTimelineEventV1;
import se.tortevio.ts.api.internal.timeline.v1.model.StoreTimelineStatsV1;

@Component
public class ModelMapper {

	protected final MapperFacade mapper;

	/**
	 * ModelMapperConfiguration is a component that is itself a MapperFacade, so it can fill this
	 * parameter, and the class maps and converters it registers then apply here.
	 */
	public ModelMapper(final MapperFacade mapper) {
		this.mapper = mapper;
	}

	/**
	 * No class map for this pair is registered in ModelMapperConfiguration, so Orika maps it by
	 * matching property names.
	 */
	public PricerLabelPersistentProperties toModel(final PricerLabelPersistentPropertiesEntity input) {
		return mapper.map(input, PricerLabelPersistentProperties.class);
	}

	
	
	// Persistent status
	public PricerLabelTimelineStats toModel(final PricerLabelTimelineStatsEntity input) {
		return mapper.map(input, PricerLabelTimelineStats.class);
	}

	public PricerLabelTimelineEvent toModel(final PricerLabelTimelineEventEntity input) {
		return mapper.map(input, PricerLabelTimelineEvent.class);
	}

	public StoreTimelineStats toModel(final StoreTimelineStatsEntity input) {
		return mapper.map(input, StoreTimelineStats.class);
	}

	public StoreTimelineEvent toModel(final StoreTimelineEventEntity input) {
		return mapper.map(input, StoreTimelineEvent.class);
	}

	// Internal API V1
	public LabelTimelineStatsV1 toApiV1(final PricerLabelTimelineStats input) {
		// The API v1 types have no registered class maps either, so these four rely on Orika's
		// name-matched defaults plus the registered converters.
		return mapper.map(input, LabelTimelineStatsV1.class);
	}

	public LabelTimelineEventV1 toApiV1(final PricerLabelTimelineEvent input) {
		return mapper.map(input, LabelTimelineEventV1.class);
	}

	public StoreTimelineStatsV1 toApiV1(final StoreTimelineStats input) {
		return mapper.map(input, StoreTimelineStatsV1.class);
	}

	public StoreTimelineEventV1 toApiV1(final StoreTimelineEvent input) {
		return mapper.map(input, StoreTimelineEventV1.class);
	}

}
