/*
 * Declares poster template management: loading, deleting, saving and listing templates. It also
 * declares the lookup of the items shown on a poster by its barcode.
 */
package se.tortevio.poster;

import java.util.Collection;
import java.util.List;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.poster.PosterItem;
import se.tortevio.basesupport.pojo.poster.PosterTemplate;
import se.tortevio.basesupport.pojo.poster.template.PosterTemplateBase;
import se.tortevio.esl.type.UnknownDeviceTypeException;

public interface PosterService {

	PosterTemplateBase loadPosterTemplate(int index);

	boolean deletePosterTemplate(int index);

	PosterTemplateBase savePosterTemplate(PosterTemplateBase selectedTemplate, boolean isLargeTemplate);
	
	Collection<PosterTemplateBase> getAllPosterTemplates();
	
	/**
	 * Looks up a template configuration by name, unlike load and delete, which take an int index.
	 */
	PosterTemplate getPosterTemplateConfiguration(String name);

	List<PosterItem> getPosterItems(ESLBarcode barcode)
			throws InvalidBarcodeException, UnknownDeviceTypeException;

}
