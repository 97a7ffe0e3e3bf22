/*
 * Stores an uploaded image as item property values and pushes the change to the back office.
 * postImage checks the arguments and whether the item exists, then decodes the bytes through
 * ImageUtils. It picks item properties named "<width>x<height>_<page>": with NO_RESIZE only the
 * one matching the image's own size, with other policies every property for that page, scaling
 * where needed. writeImage saves each chosen image as a PNG and fills a shared map of property
 * values. updateItem sends that map as one item update and waits briefly for the outcome, and a
 * disk error removes the files already written in that call.
 */
package se.tortevio.esl.imageapi;

import com.google.common.base.Strings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.exception.UnsupportedImageTypeException;
import se.tortevio.basesupport.pojo.globalenum.PostImageResult;
import se.tortevio.basesupport.pojo.globalenum.ResizePolicy;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.util.ImageUtils;
import se.tortevio.basesupport.util.ImageUtilsImpl;
import se.tortevio.esl.backoffice.BackOfficeCommandSource;
import se.tortevio.esl.backoffice.BackOfficeServiceInternal;
import se.tortevio.esl.backoffice.CommandResult;
import se.tortevio.esl.backoffice.UpdateStatus;
import se.tortevio.esl.backoffice.pfi.PfiConfigurationService;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;

@Service("ImageApiService")
public class ImageApiServiceImpl implements ImageApiService{
    private final static Logger log = LogManager.getLogger(ImageApiServiceImpl.class);
    
    /**
     * Provides the item property list whose names are matched against image sizes.
     */
    private final ItemPropertyServiceInternal propertyService;
    private final ImageUtils imageUtils;
    private final ItemServiceInternal itemService;
    private final BackOfficeServiceInternal backOfficeService;
    /**
     * Decides whether an item must already exist before an image can be posted for it.
     */
    private final PfiConfigurationService pfiConfigurationService;

    @Autowired
    public ImageApiServiceImpl(ItemPropertyServiceInternal propertyService, ImageUtils imageUtils,
            ItemServiceInternal itemService, BackOfficeServiceInternal backOfficeService,
            PfiConfigurationService pfiConfigurationService) {
        this.propertyService = propertyService;
        this.imageUtils = imageUtils;
        this.itemService = itemService;
        this.backOfficeService = backOfficeService;
        this.pfiConfigurationService = pfiConfigurationService;
    }
        
    public PostImageResult postImage(String itemId, byte page, byte[] image, ResizePolicy resizePolicy, Long updateTime) throws ImageUtilsImpl.ImageParseException {
        // Handle illegal arguments
        if (image == null) {
            log.error("E37074 : Trying to pass null as image argument to postImage.");
            // A null image and an empty item id are reported by exception, not by result code, so
            // callers must catch IllegalArgumentException.
            throw new IllegalArgumentException("Unsupported image argument, null not supported.");
        }
        if (Strings.isNullOrEmpty(itemId)) {
            log.error("L66017 : Trying to pass null or empty as itemId argument to postImage.");
            throw new IllegalArgumentException("Unsupported itemId argument, null or empty not supported.");
        }
        
        ValidItemId validItemId = itemService.getValidItemId(itemId);
        List<File> writtenFiles = new ArrayList<>();
        try {
            // Check if item exists
            boolean itemExists = itemService.itemExists(validItemId);
            // When items need not exist, posting goes on and a success result is later turned into
            // its NEW_ITEM_CREATED variant.
            if (!itemExists && pfiConfigurationService.isItemMustExist()) {
                return PostImageResult.ITEM_DOES_NOT_EXIST;
            }
            
            BufferedImage bufferedImage = null;
            // Check if image format allowed
            try {
                bufferedImage = imageUtils.getImage(image);
            } catch (UnsupportedImageTypeException ex) {
                // Bytes that ImageUtils rejects as an unsupported type end the call here, before
                // any property lookup or file write.
                return PostImageResult.UNSUPPORTED_IMAGE_TYPE;
            }
            
            // Every writeImage call below adds to this map, and it is sent as a single update, so
            // one post can set several properties at once.
            Map<ItemPropertyName, ItemPropertyValue> itemPropertyValues = new HashMap<>();
            
            // Only null or 0 is accepted, and this check runs after the existence and image-type
            // checks, so their results take precedence.
            if (updateTime != null && updateTime != 0) {
                throw new IllegalArgumentException("Timed update not yet supported.");
            }

            if (resizePolicy == ResizePolicy.NO_RESIZE) {
                // Post image without any selected resize policy
                List<ItemProperty> allProperties = propertyService.getProperties();
                int width = bufferedImage.getWidth();
                int height = bufferedImage.getHeight();

                // A 200x96 image on page 1 looks for "200x96_1", compared ignoring case; the first
                // match in the property list wins.
                String pattern = String.format("%dx%d_%d", width, height, page);
                ItemProperty matchedItemProperty = null;
                for (ItemProperty itemProperty : allProperties) {
                    if (itemProperty.getName().equalsIgnoreCase(pattern)) {
                        matchedItemProperty = itemProperty;
                        break;
                    }
                }

                // Did we find a matching item property
                if (matchedItemProperty == null)
                    return PostImageResult.NO_MATCHING_ITEM_PROPERTY;

                writtenFiles.add(writeImage(validItemId, bufferedImage, matchedItemProperty, pattern, itemPropertyValues));
            } else {
                // Handle all other resize policies
                List<ItemProperty> allProperties = propertyService.getProperties();

                boolean matchedAtLeastOneProperty = false;
                // Only whole names match: for page 2, "152x152_2" matches and yields 152 and 152,
                // while "152x152_12" and "152x152_2b" do not.
                String pattern = String.format("(\\d+)x(\\d+)_%d", page);
                for (ItemProperty itemProperty : allProperties) {
                    Matcher matcher = Pattern.compile(pattern).matcher(itemProperty.getName());

                    if (matcher.matches()) {
                        int width = Integer.parseInt(matcher.group(1));
                        int height = Integer.parseInt(matcher.group(2));

                        // Check if resize is needed
                        BufferedImage selectedImage = null;
                        // Scaling is skipped only when both dimensions equal the source; otherwise
                        // proportions are kept only under MAINTAIN_ASPECT_RATIO.
                        if (width == bufferedImage.getWidth() && height == bufferedImage.getHeight()) {
                            selectedImage = bufferedImage;
                        } else {
                            boolean maintainAspect = false;
                            if (resizePolicy == ResizePolicy.MAINTAIN_ASPECT_RATIO)
                                maintainAspect = true;

                            selectedImage = ImageUtilsImpl.scaleImage(bufferedImage, width, height, maintainAspect);
                        }

                        // Each matching property gets its own file and map entry, so one post for
                        // page 2 can fill both "152x152_2" and "200x96_2".
                        writtenFiles.add(writeImage(validItemId, selectedImage, itemProperty, "" + width + "x" + height + "_" + page, itemPropertyValues));
                        matchedAtLeastOneProperty = true;
                    }
                }

                if (!matchedAtLeastOneProperty) {
                    return PostImageResult.NO_MATCHING_ITEM_PROPERTY;
                }
            }
            
            PostImageResult result = updateItem(validItemId, itemPropertyValues);
            // SUCCESS and SUCCESS_PENDING become their NEW_ITEM_CREATED variants when the item did
            // not exist beforehand; any other result passes through unchanged.
            if (result == PostImageResult.SUCCESS && !itemExists) {
                result = PostImageResult.SUCCESS_NEW_ITEM_CREATED;
            } else if (result == PostImageResult.SUCCESS_PENDING && !itemExists) {
                result = PostImageResult.SUCCESS_PENDING_NEW_ITEM_CREATED;
            }
            
            return result;
        } catch (IOException ex) {
            // Files from earlier matches in this call are removed; the file whose write failed was
            // never added to the list.
            for (File file : writtenFiles) {
                file.delete();
            }
            log.error("E10265 : Unable to write image to disk: ", ex);
            return PostImageResult.UNABLE_TO_WRITE_IMAGE_TO_DISK;
        }
    }
    
    /**
     * Sends one item update carrying the property values and the item's sic, then waits up to 5
     * seconds. A non-null result gives SUCCESS, a null result or a timeout gives SUCCESS_PENDING,
     * and interruption or a failed future gives ERROR_UPDATING_ITEM.
     */
    private PostImageResult updateItem(ValidItemId itemId, Map<ItemPropertyName, ItemPropertyValue> itemPropertyValues) {
        List<String> sics = new LinkedList<>();
        sics.add(itemId.getSic());
        UpdateStatus updateStatus = backOfficeService.updateItem(new Item(itemId, itemPropertyValues, sics), BackOfficeCommandSource.IMAGE_API);
        
        try {
            // Allow 5 seconds for result to return
            final CommandResult result = updateStatus.getUpdateResultFuture().get(5, TimeUnit.SECONDS);
            if (result != null) {
                return PostImageResult.SUCCESS;
            }
            else {
                // No result available, treat as still being processed
                return PostImageResult.SUCCESS_PENDING;
            }
        } catch (InterruptedException | ExecutionException ex) {
            // Something bad happened
            log.error("E10266 : Internal error, unknown result: ", ex);
            return PostImageResult.ERROR_UPDATING_ITEM;
        } catch (TimeoutException ex) {
            // Result not yet available, still processing
            return PostImageResult.SUCCESS_PENDING;
        }
    }
    
    private File writeImage(ValidItemId itemId, BufferedImage bufferedImage, ItemProperty itemProperty, String pattern, Map<ItemPropertyName, ItemPropertyValue> itemPropertyValues) throws IOException {
        // The hex-encoded master id picks one of 1000 subfolders. The hash remainder lies between
        // -999 and 999, and its absolute value is padded to three digits, so a hash of -12345
        // gives "345" and a hash of 7 gives "007".
        String folderName = String.format("%03d", Math.abs(getSafeFilename(itemId.getMasterId()).hashCode() % 1000));
        // The disk path uses the platform separator, while the value stored in the property always
        // uses "/", for example "image_api/345/<hex id>-200x96_1.png".
        String filenameWithPath = "image_api" + File.separatorChar + folderName + File.separatorChar + getSafeFilename(itemId.getMasterId()) + "-" + pattern + ".png";
        String filenameForItemProperty = "image_api/" + folderName + "/" + getSafeFilename(itemId.getMasterId()) + "-" + pattern + ".png";
        // Entries are keyed by property id and added before the write, so each property holds one
        // value per call.
        itemPropertyValues.put(itemProperty.getId(), new ItemPropertyValue(itemProperty.getId(), filenameForItemProperty));
        // A false return means ImageUtils found no writer for PNG, and it is raised as an
        // unchecked PricerRuntimeException.
        boolean imageSuccessfullyWritten = imageUtils.writeImageToDisk(bufferedImage, filenameWithPath, "png");
        if (!imageSuccessfullyWritten) {
            log.error("E10264 : No supported writer for image format.");
            throw new PricerRuntimeException("Internal error : No supported writer for image format.");
        }
        return new File(filenameForItemProperty);
    }
    
    // If itemId is not file friendly, for example a path or special characters are used, we need to handle this before we write itemId.-file to disk.
    // Hex encoding seems to be a robust solution, although not easily readable by humans.
    private String getSafeFilename(String itemId) {
        // Each byte of the id becomes two lowercase hex digits, so the name uses only 0-9 and a-f
        // whatever the id contains; bytes come from the platform default charset.
        return Hex.encodeHexString(itemId.getBytes());
    }

    /**
     * Leaves every collaborator null, so postImage can get past its argument checks only on an
     * instance built by the injecting constructor.
     */
    public ImageApiServiceImpl() {
        propertyService = null;
        imageUtils = null;
        itemService = null;
        backOfficeService = null;
        pfiConfigurationService = null;
    }
}
