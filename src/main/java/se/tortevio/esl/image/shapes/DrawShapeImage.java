/*
 * Fetches an image file named by the field's value through the file service and decodes it with
 * ImageIO. It draws the image scaled by the smaller of the width and height ratios, so it fits the
 * box undistorted and centred. setHardValueMultiPropNull pins a fixed image name to the field.
 * validate checks the box that draw scales against.
 */
package se.tortevio.esl.image.shapes;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.Getter;
import lombok.Setter;
import se.tortevio.basesupport.file.EslFileService;
import se.tortevio.basesupport.pojo.file.FileContentWrapper;
import se.tortevio.basesupport.pojo.file.FileType;
import se.tortevio.eslconfig.configpojo.ESLGfxFieldPresentation;
import se.tortevio.serverapi.enums.RuleAggregation;
import se.tortevio.serverapi.enums.ViolationType;
import se.tortevio.serverapi.exception.ApiConstraintViolationException;

/**
 * Draws the image file a field's value names, scaled to fit its box with its proportions kept and
 * centred in it.
 */
@Getter
@Setter
public class DrawShapeImage extends ESLGfxFieldPresentation {

    private static final long serialVersionUID = 1L;

    private static final Logger log = LogManager.getLogger(DrawShapeImage.class);

    private Rectangle bounds;

    public DrawShapeImage() {
    }

    public DrawShapeImage(Rectangle bounds, RuleAggregation ruleAggregation, RuleAggregation flashRuleAggregation, List<Color> palette) {
        super(ruleAggregation, flashRuleAggregation, palette);
        this.bounds = bounds;
    }

    /**
     * Shows the named image whatever the item holds: the value is the hard value and no item
     * property is read.
     */
    public void setHardValueMultiPropNull(String imageName) {
        // The name becomes the hard value and the item property id is cleared, so only the hard
        // value is left to supply the name.
        setHardValue(imageName);
        setItemPropertyId(null);
    }

    @Override
    public void validate() throws ApiConstraintViolationException {
        if (bounds == null || bounds.width <= 0 || bounds.height <= 0) {
            throw new ApiConstraintViolationException("Image needs a size.", ViolationType.ERROR_WHEN_HANDLING_FIELD);
        }
    }

    /**
     * Draws nothing for an empty name or an image file that is missing or unreadable.
     */
    public void draw(Graphics2D graphics, String imageName, EslFileService fileService) {
        if (imageName == null || imageName.isEmpty()) {
            return;
        }
        // Images are looked up as the Image file type by exactly the name given.
        FileContentWrapper file = fileService.getFile(FileType.Image, imageName);
        BufferedImage image = null;
        try {
            // A missing file or one without data leaves the image null, so it goes down the same
            // not-drawn path as unreadable data.
            if (file != null && file.getData() != null) {
                // ImageIO.read returns null rather than throwing when no reader knows the format,
                // so the null check below also covers unsupported files.
                image = ImageIO.read(new ByteArrayInputStream(file.getData()));
            }
        } catch (IOException e) {
            log.warn("L65263 : Unable to read image {}: {}", imageName, e.getMessage());
        }
        if (image == null) {
            log.warn("L65264 : Image {} not found or not an image, not drawn.", imageName);
            return;
        }
        // For example, a 100×50 image in a 60×60 box gives min(0.6, 1.2) = 0.6. It is drawn 60×30
        // and offset 15 down to centre it. A scale above 1 enlarges small images to fill the box.
        double scale = Math.min((double) bounds.width / image.getWidth(), (double) bounds.height / image.getHeight());
        int width = (int) Math.round(image.getWidth() * scale);
        int height = (int) Math.round(image.getHeight() * scale);
        // Integer halving can leave the centred image one pixel short of exact centre on odd
        // leftovers. There is no clip, but the scaled size never exceeds the box.
        graphics.drawImage(image, bounds.x + (bounds.width - width) / 2, bounds.y + (bounds.height - height) / 2, width, height, null);
    }
}
