/*
 * Sets up the Orika mapper used for timeline data. It registers converters for Instant, for
 * Instant to Date, and for ValidESLBarcode to String, then declares two-way class maps between
 * each timeline model and its entity. Orika's ConfigurableMapper calls configure while
 * initialising, so every mapping made through this object sees these registrations.
 */
package se.tortevio.esl.mapper;

import java.time.Instant;
import java.util.Date;

import ma.glasnost.orika.MapperFactory;
import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.converter.BidirectionalConverter;
import ma.glasnost.orika.converter.builtin.PassThroughConverter;
import ma.glasnost.orika.impl.ConfigurableMapper;

import org.springframework.stereotype.Component;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.timeline.entity.PricerLabelTimelineEventEntity;
import se.tortevio.esl.timeline.entity.PricerLabelTimelineStatsEntity;
import se.tortevio.esl.timeline.entity.StoreTimelineEventEntity;
import se.tortevio.esl.timeline.entity.StoreTimelineStatsEntity;
import se.tortevio.esl.timeline.model.PricerLabelTimelineEvent;
import se.tortevio.esl.timeline.model.PricerLabelTimelineStats;
import se.tortevio.esl.timeline.model.StoreTimelineEvent;
import se.tortevio.esl.timeline.model.StoreTimelineStats;

@Component
public class ModelMapperConfiguration extends ConfigurableMapper {

	/**
	 * Each class map works in both directions; byDefault maps every remaining property with a
	 * matching name, and register adds the map to the factory.
	 */
	@Override
	protected void configure(MapperFactory factory) {
		// Instant is immutable, so the same instance is passed through instead of being copied.
		factory.getConverterFactory().registerConverter(new PassThroughConverter(Instant.class) );

		factory.getConverterFactory().registerConverter(new StoreUnitIdConverter());
		factory.getConverterFactory().registerConverter(new ValidEslBarcodeConverter());

		// Persistent status
		
		factory.classMap(PricerLabelTimelineStats.class, PricerLabelTimelineStatsEntity.class)
			.constructorA()
			.constructorB()
		    .byDefault()
		    .register();

		factory.classMap(PricerLabelTimelineEvent.class, PricerLabelTimelineEventEntity.class)
			.constructorA()
			.constructorB()
			.byDefault()
			.register();

		factory.classMap(StoreTimelineStats.class, StoreTimelineStatsEntity.class)
			.constructorA()
			.constructorB()
		    .byDefault()
		    .register();

		factory.classMap(StoreTimelineEvent.class, StoreTimelineEventEntity.class)
			.constructorA()
			.constructorB()
			.byDefault()
			.register();

	}
	
	/**
	 * Converts between Instant and Date in both directions for the same moment, kept only to the
	 * millisecond since Date holds no finer precision.
	 */
	private static class StoreUnitIdConverter extends BidirectionalConverter<Instant, Date> {

		@Override
		public Date convertTo(Instant source, ma.glasnost.orika.metadata.Type<Date> destinationType, MappingContext mappingContext) {
			return Date.from(source);
		}

		@Override
		public Instant convertFrom(Date source, ma.glasnost.orika.metadata.Type<Instant> destinationType, MappingContext mappingContext) {
			return source.toInstant();
		}
	}


	/**
	 * Maps a ValidESLBarcode to its barcode string and back; the reverse direction builds the
	 * object with createFromSafeSource.
	 */
	private static class ValidEslBarcodeConverter extends BidirectionalConverter<ValidESLBarcode, String> {

		@Override
		public String convertTo(ValidESLBarcode source, ma.glasnost.orika.metadata.Type<String> destinationType, MappingContext mappingContext) {
			return source.getBarcode();
		}

		@Override
		public ValidESLBarcode convertFrom(String source, ma.glasnost.orika.metadata.Type<ValidESLBarcode> destinationType, MappingContext mappingContext) {
			return ValidESLBarcode.createFromSafeSource(source);		}
	}
	
	
}
