/*
 * Manages poster templates and the poster ESL models that go with them. Templates are stored as
 * JSON in PosterDesignEntity rows, and each one has a matching ESLModel under the product whose
 * first ESL type drives a POSTER display. Saving first creates or renames that model and pushes
 * the product to the configuration service, then persists or merges the row and stamps the
 * template change time. Deleting checks that the template is not referenced or in use, then
 * removes the model from the full config before the row goes. Transmission requests are answered
 * at once through the label service, and poster barcodes are tracked by a status thread that
 * start() launches.
 */
package se.tortevio.poster;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.globalenum.ESLSubset;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.poster.PosterItem;
import se.tortevio.basesupport.pojo.poster.PosterTemplate;
import se.tortevio.basesupport.pojo.poster.template.PosterDesign;
import se.tortevio.basesupport.pojo.poster.template.PosterSwitcher;
import se.tortevio.basesupport.pojo.poster.template.PosterSwitcherRule;
import se.tortevio.basesupport.pojo.poster.template.PosterTemplateBase;
import se.tortevio.basesupport.util.PosterTemplateUtil;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.UnknownDeviceTypeException;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLProduct;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.factories.ESLConfig;
import se.tortevio.item.ItemLink;
import se.tortevio.item.ItemProxy;
import se.tortevio.jpa.dao.poster.PosterDesignDAO;
import se.tortevio.jpa.entity.PosterDesignEntity;
import se.tortevio.jpa.exception.PricerDBException;
import se.tortevio.jpa.exception.PricerEntityExistsException;
import se.tortevio.jpa.exception.PricerNoResultException;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.plframetransmission.response.PLFTResponseDataPoster;
import se.tortevio.pricerlabel.ESLSubsetServiceInternal;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.pricerlabel.service.validation.PricerLabelValidationService;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.enums.ESLOrientation;
import se.tortevio.serverapi.exception.ApiConstraintViolationException;
import se.tortevio.serverapi.exception.RuleConversionSetupViolation;

@Service("PosterService")
public class PosterServiceImpl implements PosterServiceInternal
{

	private static final Logger log = LogManager.getLogger(PosterServiceImpl.class);
	private final PosterDesignDAO dao;
	private final PosterStatusThread posterStatus;
	private final ESLConfigurationServiceInternal configurationService;
	private final ESLSubsetServiceInternal subsetService;
	private final PricerLabelValidationService validationService;
	private final ItemProxy itemProxy;
	private final PricerLabelServiceInternal plService;
	private final DeviceCapabilityReaderInternal devCap;
	/**
	 * Source of temporary negative config ids for objects built in memory before the configuration
	 * service stores them; it is pre-decremented, so the first id is -1, then -2, and it is never
	 * reset.
	 */
	private int tempId = 0;



	/**
	 * Gives code that is not wired by Spring access to the registered PosterServiceInternal bean.
	 */
	public static PosterServiceInternal getInstance()
	{
		return PricerApplicationContextHolder.getBean(PosterServiceInternal.class);
	}



	@Autowired
	private PosterServiceImpl(ESLConfigurationServiceInternal eslConfig, PosterDesignDAO dao, ESLSubsetServiceInternal subsetService,
			PricerLabelValidationService validationService, ItemProxy itemProxy, PricerLabelServiceInternal plService, DeviceCapabilityReaderInternal devCap)
	{
		this.validationService = validationService;
		this.itemProxy = itemProxy;
		this.configurationService = eslConfig;
		this.dao = dao;
		this.subsetService = subsetService;
		this.plService = plService;
		this.devCap = devCap;
		// The status thread is only constructed here; polling begins when start() calls init().
		this.posterStatus = new PosterStatusThread();
	}



	/**
	 * Starts the polling thread first, then registers every barcode in the POSTERS subset, so each
	 * one begins in WAITING_FOR_UPDATE and gets a state update on the first pass.
	 */
	@Override
	public void start()
	{
		posterStatus.init();
		for (ValidESLBarcode barcode : subsetService.getSubset(null, ESLSubset.POSTERS, false))
			posterStatus.registerPoster(barcode);
	}



	@Override
	public PosterTemplate getPosterTemplateConfiguration(String posterTemplateName)
	{
		try
		{
			PosterTemplateUtil io = new PosterTemplateUtil();
			File templates = new File(R3ServerFileUtil.R3Folder.POSTER_CONF.getFolder(), "templates");
			File config = new File(templates, posterTemplateName);
			// Comparing canonical paths turns names that resolve outside the templates folder,
			// such as "../other", into a not-found case, so they return null like a missing file.
			if (!config.getCanonicalFile().toPath().startsWith(templates.getCanonicalFile().toPath()))
				throw new FileNotFoundException(posterTemplateName);
			return io.readPosterTemplateConfiguration(config);

		}
		catch (FileNotFoundException e)
		{
			// A missing or out-of-folder template returns null rather than failing.
			return null;
		}
		catch (Exception e)
		{
			log.error("L52212 : Failed to get poster template configuration.", e);
			// Any other read failure is logged and rethrown unchecked, with the cause's message
			// appended.
			throw new RuntimeException("Failed to get poster template configuration, " + e.getMessage());
		}
	}



	@Transactional(readOnly = true)
	@Override
	public Collection<PosterTemplateBase> getAllPosterTemplates()
	{
		List<PosterDesignEntity> entities = dao.getAll();

		List<PosterTemplateBase> posters = new ArrayList<>();

		// A row with an unknown type or unreadable JSON converts to null and is still added, so
		// the list can hold null entries.
		for (PosterDesignEntity entity : entities)
		{
			PosterTemplateBase poster = convert(entity);
			posters.add(poster);
		}
		return posters;
	}



	@Transactional(readOnly = true)
	@Override
	public PosterTemplateBase loadPosterTemplate(int id)
	{
		PosterDesignEntity entity = dao.find(id);
		if (entity == null)
		{
			log.error("L52249 : Failed to load poster.");
			// Also returns null when the row exists but convert fails.
			return null;
		}
		PosterTemplateBase poster = convert(entity);
		return poster;
	}



	@Transactional
	@Override
	public PosterTemplateBase savePosterTemplate(PosterTemplateBase posterTemplate, boolean isPowered)
	{
		ESLProduct product = getPosterProduct();

		ESLConfig eslConfig = configurationService.getFullConfig();

		boolean defaultModel = false;
		// With no poster product yet, a product and one ESL type with code 9501 are built in
		// memory with temporary ids. If tempId starts at 0, they get -1 and -2. The first model
		// then becomes the default.
		if (product == null)
		{
			product = new ESLProduct(getNewTempId(), "Poster");
			EslDriverType driver = devCap.getDefaultDriver(9501);

			ESLType eslType = new ESLType(9501, isPowered, driver);
			eslType.setId(getNewTempId());
			eslType.setProduct(product);
			product.getConnectedEslTypes().add(eslType);
			defaultModel = true;
		}
		else
			if (product.getAllModelsIncludingDisabled().isEmpty())
				defaultModel = true;

		// An id of 0 marks a template that has not been stored yet.
		if (posterTemplate.getId() == 0)
		{

			// The new model gets the next temporary id and the template's name.
			final ESLModel model = new ESLModel(getNewTempId(), posterTemplate.getName(), 0, 0, 1, ESLOrientation.DEGREES_0, 1, 1, 1, false);
			model.setProduct(product);
			model.setDefault(defaultModel);
			product.getAllModels().add(model);
			model.setProduct(product);
			// The template's model id comes from getNextValidId over the model ids already in the
			// full config, not from the temporary id set on the model.
			List<Integer> modelIds = eslConfig.getCiToESLModel().keySet().stream().map(ConfigId::getId).collect(Collectors.toList());
			posterTemplate.setModelId(configurationService.getNextValidId(modelIds));
		}
		else
		{
			// For a stored template, the model whose id equals the template's model id is renamed.
			// It stays default if it already was or if defaultModel is set; if no model matches,
			// the product is pushed unchanged.
			Optional<ESLModel> posterModel = product.getAllModels().stream().filter(mo -> mo.getId().getId() == posterTemplate.getModelId()).findFirst();

			if (posterModel.isPresent())
			{
				ESLModel model = posterModel.get();
				model.setProduct(product);
				model.setName(posterTemplate.getName());
				model.setDefault(defaultModel || model.isDefault());
			}
		}

		try
		{
			// Configuration errors are only logged, and the template row is still written below.
			configurationService.updateEslConfig(product, isPowered);
		}
		catch (RuleConversionSetupViolation | ApiConstraintViolationException exc)
		{
			log.warn("L45620 : Error when updating esl configuration in poster client. " + exc.getMessage());
		}

		PosterDesignEntity entity = convert(posterTemplate);
		if (posterTemplate.getId() == 0)
		{
			try
			{
				// The flush forces the insert to run within this call. A duplicate entity is
				// logged and not rethrown.
				dao.persist(entity, false);
				dao.flush();
			}
			catch (PricerEntityExistsException e)
			{
				log.error("L52250 : Failed to save poster.", e);
			}
		}
		else
		{
			dao.merge(entity);
		}

		PosterTimestampCache.updateTemplateChangeTimestamp(posterTemplate.getId());

		// The result is rebuilt from the entity, so its id, model id and displayed flag are those
		// of the written row.
		return convert(entity);
	}



	@Transactional
	@Override
	public boolean deletePosterTemplate(int id)
	{
		try
		{
			// A template that is referenced by a switcher rule cannot be deleted
			Collection<PosterTemplateBase> posterTemplates = getAllPosterTemplates();
			// A switcher whose rules point at this id blocks the deletion, and false is returned
			// before anything is changed.
			for (PosterTemplateBase posterTemplate : posterTemplates)

				if (posterTemplate instanceof PosterSwitcher)

					for (PosterSwitcherRule rule : ((PosterSwitcher)posterTemplate).getTemplateRules())

						if (rule.getTemplateId() == id)
							// The poster template is a part of a of switcher rule - cannot remove it
							return false;

			PosterTemplateBase posterTemplate = null;

			// If more than one template has this id, the last one found is used.
			for (PosterTemplateBase templateBase : posterTemplates)

				if (templateBase != null && templateBase.getId() == id)

					posterTemplate = templateBase;

			if (posterTemplate == null)
				return false;

			// A model that the configuration service reports as in use also blocks the deletion.
			if (configurationService.isModelInUse(new ConfigId(posterTemplate.getModelId())))
				return false;

			ESLConfig eslConfig = configurationService.getFullConfig();
			ESLModel model = eslConfig.getCiToESLModel().get(new ConfigId(posterTemplate.getModelId()));
			ESLProduct posterProduct = getPosterProduct();
			// The product is looked up again in the full config so that the model list edited
			// below is the one that storeFullConfig writes.
			ESLProduct product = eslConfig.getCiToESLProduct().get(posterProduct.getId());

			final List<ESLModel> allModels = product.getAllModels();
			eslConfig.getCiToESLModel().remove(new ConfigId(posterTemplate.getModelId().intValue()));

			// Removes the deleted template's model from the product's model list by comparing ids.
			for (int i = 0; i < allModels.size(); i++)

				if (allModels.get(i).getId().getId() == posterTemplate.getModelId())
					allModels.remove(i);

			// If the deleted model was the default and other models remain, the first other model
			// is flagged default and stored in the id map under its own id.
			if (model.isDefault())
				if (!allModels.isEmpty())
				{
					// Choose new default poster
					for (ESLModel defaultModel : allModels)

						if (defaultModel.getId().getId() != posterTemplate.getModelId())
						{
							defaultModel.setDefault(true);
							eslConfig.getCiToESLModel().put(defaultModel.getId(), defaultModel);
							break;
						}
				}

			try
			{
				// Failing to store the config is only logged. The database row is still removed
				// and true is returned.
				configurationService.storeFullConfig(eslConfig);
			}
			catch (ApiConstraintViolationException | RuleConversionSetupViolation e)
			{
				log.warn("L45684 : Could not store poster config due to unexpected error : " + e.getMessage());
			}

			PosterDesignEntity entity = dao.find(id);
			dao.remove(entity);

		}
		catch (PricerNoResultException e)
		{
			// A missing row is reported as a warning and the method returns false.
			log.warn("W70213 : Failed to delete PosterDesign id " + id + ", the id doesn't seem to exist");
			return false;
		}
		catch (PricerDBException e)
		{
			// Any other database error also returns false instead of propagating.
			log.error("E70214 : Exception occurred when trying to remove job id " + id);
			return false;
		}

		return true;
	}



	/**
	 * The entity's type column holds the simple class name, PosterDesign or PosterSwitcher, which
	 * picks the class the JSON is read into; any other type gives null. Id, model id and displayed
	 * are then taken from the columns, overriding any values in the JSON.
	 */
	private PosterTemplateBase convert(final PosterDesignEntity entity)
	{
		try
		{
			final ObjectMapper mapper = new ObjectMapper();
			PosterTemplateBase posterTemplateBase = null;
			if (entity.getType().equals(PosterDesign.class.getSimpleName()))
				posterTemplateBase = mapper.readValue(entity.getTemplate(), PosterDesign.class);
			else if (entity.getType().equals(PosterSwitcher.class.getSimpleName()))
				posterTemplateBase = mapper.readValue(entity.getTemplate(), PosterSwitcher.class);
			else
				return null;
			posterTemplateBase.setId(entity.getId());
			posterTemplateBase.setModelId(entity.getModelid());
			posterTemplateBase.setDisplayed(entity.getDisplayed());
			return posterTemplateBase;
		}
		catch (IOException e)
		{
			log.error("L52251 : Failed to convert poster.", e);
		}
		return null;
	}



	/**
	 * Writes the template as JSON and stores its simple class name as the type, so the reverse
	 * convert reads it back into the same class. A serialization error is logged and gives null.
	 */
	private PosterDesignEntity convert(PosterTemplateBase value)
	{
		try
		{
			final ObjectMapper mapper = new ObjectMapper();
			String asString = mapper.writeValueAsString(value);
			PosterDesignEntity entity = new PosterDesignEntity(value.getId(), value.getModelId(), asString, value.getClass().getSimpleName(), value.isDisplayed());
			return entity;
		}
		catch (IOException e)
		{
			log.error("L52252 : Failed to convert poster.", e);
		}
		return null;
	}



	/**
	 * Stamps the item change time for the barcode, then answers the request at once with a poster
	 * response passed straight to the label service.
	 */
	@Override
	public void addForTransmission(PLFTRequest rawReq)
	{
		PosterTimestampCache.updateItemChangeTimestamp(rawReq.getBarcode());

		PLFTResponse rawResp = new PLFTResponse(rawReq);
		rawResp.setResponseData(new PLFTResponseDataPoster(rawResp));
		this.sendResponse(rawResp);
	}



	@Override
	public void sendResponse(PLFTResponse rawResp)
	{
		plService.processResponse(rawResp);
	}



	@Override
	public void registerPoster(ValidESLBarcode key)
	{
		posterStatus.registerPoster(key);
	}



	@Override
	public void unregisterPoster(ValidESLBarcode key)
	{
		posterStatus.unregisterPoster(key);
	}



	/**
	 * Returns the first product whose first connected ESL type has a POSTER display driver, or
	 * null when there is none. Each product must have at least one connected ESL type, because
	 * element 0 is read.
	 */
	private ESLProduct getPosterProduct()
	{
		ESLProduct product = null;
		final Collection<ESLProduct> allProducts = configurationService.getAllProducts();
		for (ESLProduct prod : allProducts)
			if (prod.getConnectedEslTypesImmutable().get(0).getDriver().getDisplayType() == EslDisplayType.POSTER)
			{
				product = prod;
				break;
			}
		return product;
	}



	private ConfigId getNewTempId()
	{
		return new ConfigId(--this.tempId);
	}



	/**
	 * Builds one PosterItem per linked item, invisible links included, after checking the barcode
	 * and its device type. An unknown type throws before any links are read.
	 */
	@Override
	public List<PosterItem> getPosterItems(ESLBarcode poster) throws InvalidBarcodeException, UnknownDeviceTypeException
	{
		List<PosterItem> response = new ArrayList<>();

		ValidESLBarcode vPoster = new ValidESLBarcode(poster);

		if (!validationService.validateDeviceType(vPoster))
			throw new UnknownDeviceTypeException("Unknown Device Type: " + vPoster.getPLId());
		Collection<ItemLink> links = itemProxy.getLinkedItemsIncludingInvisible(vPoster);
		for (ItemLink link : links)
		{
			PosterItem posterItem = new PosterItem();
			posterItem.setVisible(link.isVisible());
			posterItem.setPosterId(poster.getBarcode());
			posterItem.setItemId(link.getItemId().getItemId());
			response.add(posterItem);
		}
		return response;
	}

}
