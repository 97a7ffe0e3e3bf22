/*
 * Builds the default off view for a label, picking a dot-matrix graphic layout or a segment layout
 * from the display type of the label's default driver. The dot-matrix path sizes a text line and
 * barcode from the screen resolution and DPI, optionally adds the first configured off-view image
 * that still fits, and stacks these parts centred on the screen. The segment path checks which
 * named fields the device file offers and shows "OFF" in mainprice, plus "ICE" on freezer drivers.
 * Both paths add an LED field when the label passes the flashing-LED check, and both return a view
 * of type OFF.
 */
package se.tortevio.pricerlabel;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.beans.ConstructorProperties;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import lombok.AllArgsConstructor;
import lombok.Data;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.ImageUtilsImpl;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.image.shapes.BarcodeAlignment;
import se.tortevio.esl.image.shapes.BarcodeType;
import se.tortevio.esl.image.shapes.DrawShapeBarcode;
import se.tortevio.esl.image.shapes.DrawShapeImage;
import se.tortevio.esl.image.shapes.DrawShapeTextBox;
import se.tortevio.esl.image.shapes.HorizontalAnchor;
import se.tortevio.esl.image.shapes.VerticalAnchor;
import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.eslconfig.configpojo.ESLField;
import se.tortevio.eslconfig.configpojo.ESLSegmentFieldPresentation;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.pricerlabel.driver.SegmentFieldNameImpl;
import se.tortevio.pricerlabel.service.validation.PricerLabelValidationService;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.enums.ESLOrientation;
import se.tortevio.serverapi.enums.FieldPresentationType;
import se.tortevio.serverapi.enums.RuleAggregation;
import se.tortevio.serverapi.enums.ViewType;

@Service("OffViewFactory")
public class OffViewFactoryImpl implements OffViewFactory {
	private static final Logger log = LogManager.getLogger(OffViewFactoryImpl.class);

	/**
	 * The validation service decides on the LED field, the capability reader supplies the driver
	 * and device data, and the system parameters give the off-view text and image names.
	 */
	private final PricerLabelValidationService validationService;
	private final DeviceCapabilityReaderInternal deviceCapabilityReader;
	private final SystemParameterInternal systemParameters;

	@Autowired
	public OffViewFactoryImpl(final PricerLabelValidationService validationService, final DeviceCapabilityReaderInternal deviceCapabilityReader,
			final SystemParameterInternal systemParameters) {
		this.validationService = validationService;
		this.deviceCapabilityReader = deviceCapabilityReader;
		this.systemParameters = systemParameters;
	}

	@Override
	public ESLView createView(final ValidESLBarcode barcode) {
		// Only DM display types get the graphic layout; every other display type falls through to
		// the segment layout built from the device capabilities.
		final EslDriverType type = deviceCapabilityReader.getDefaultDriver(barcode);
		if (type.getDisplayType() == EslDisplayType.DM) {
			return buildDmOffView(barcode, type);
		}
		return buildSegmentOffView(barcode, deviceCapabilityReader.getDeviceCapabilities(barcode));
	}

	private ESLView buildDmOffView(final ValidESLBarcode barcode, final EslDriverType type) {
		final int padding = 0;
		int height;
		int width;

		// For orientations other than 0 and 180 degrees the resolution is used as is; for those
		// two it is swapped. After this, "width" is the vertical span the parts are stacked along,
		// and "height" is the horizontal span used for the text box and barcode widths.
		if (type.getOrientation() != ESLOrientation.DEGREES_0 && type.getOrientation() != ESLOrientation.DEGREES_180) {
			width = type.getDmLabelScreenResolution().width;
			height = type.getDmLabelScreenResolution().height;
		} else {
			width = type.getDmLabelScreenResolution().height;
			height = type.getDmLabelScreenResolution().width;
		}

		// Scales a 20-pixel line at 90 DPI to the screen's DPI with integer division, e.g. 180 DPI
		// gives 40 and 100 DPI gives 2000/90 = 22.
		int textHeight = (20 * type.getYScreenDPI()) / 90;
		int barHeight = 30;
		// Short screens, under 75 pixels of vertical span, get a 24-pixel barcode instead of 30.
		if (width < 75) {
			barHeight = 24;
		}
		int totalHeight = textHeight + barHeight;

		// The text plus barcode height is passed so that only an image that fits beside them is
		// chosen; null means no image is shown.
		final ImageName offViewImage = selectFittingImage(type, totalHeight);
		int imageSpacing = 0;
		if (offViewImage != null) {
			totalHeight += offViewImage.getImage().getHeight();
			// Free space is measured after the image height is added. For example, width 200 with
			// total 150 leaves 50, so the spacing is 10; width 155 with total 150 leaves 5, so the
			// spacing is 3; 2 or less gives no spacing.
			int freeSpace = width - totalHeight;
			if (freeSpace > 10) {
				imageSpacing = 10;
			} else if (freeSpace > 2) {
				imageSpacing = freeSpace - 2;
			}
			totalHeight += imageSpacing;
		}

		// Centres the whole stack on the vertical span, e.g. width 200 and total 120 give startY
		// 100 - 60 = 40.
		int startY = (width / 2) - (totalHeight / 2);
		final int maxLength = 250;

		// Off view with id -17
		final ESLView offview = new ESLView(new ConfigId(-17), "DefaultOffView", ViewType.OFF, false);
		ESLField f;

		// Text presentation
		f = new ESLField(new ConfigId(-19), FieldPresentationType.Gfx, padding);

		final List<Color> palette = type.getColorPalette();

		// The text box spans the full horizontal extent (height - 1) and is top-anchored at
		// startY, with the configured off-view text as a fixed value.
		final DrawShapeTextBox text = new DrawShapeTextBox(new Rectangle(0, startY, height - 1, textHeight), HorizontalAnchor.CENTER,
				VerticalAnchor.TOP, "SansSerif", 11, true, false, false, false, false, RuleAggregation.Any, RuleAggregation.All, palette);
		// On three-colour labels the text uses palette entry 2, so the palette must then hold at
		// least three colours.
		if (type.hasFeature(EslFeature.THREE_COLOR, barcode)) {
			text.setForegroundColor(palette.get(2));
		}
		text.setHardValue(systemParameters.getString(SystemParameters.DM_OFF_VIEW_TEXT));
		f.addPresentation(text);
		offview.addField(f);
		// Moves startY past the text so that the barcode starts directly below it.
		startY += textHeight;

		// Barcode presentation
		if (height > 160) {
			// A barcode is only drawn when the horizontal extent is over 160 pixels, and its
			// length is capped at 250. For example, height 300 gives length 250 at x = (300 - 250)
			// / 2 = 25.
			int length = height;
			if (length > maxLength) {
				length = maxLength;
			}
			f = new ESLField(new ConfigId(-18), FieldPresentationType.Gfx, padding);

			final DrawShapeBarcode bar = new DrawShapeBarcode(BarcodeType.Code128, new Rectangle((height - length) / 2, startY, length, barHeight),
					RuleAggregation.Any, RuleAggregation.All, palette);
			bar.setHardValue(barcode.getBarcode());
			bar.setAlignment(BarcodeAlignment.CENTER);

			f.addPresentation(bar);
			offview.addField(f);
		}

		if (offViewImage != null) {
			// The image is placed below the barcode area, whether a barcode was drawn or not
			startY += barHeight + imageSpacing;

			// The image is centred horizontally at height/2 - imageWidth/2. It is referenced by
			// its configured name, not by pixel data; the decoded image is used only for its size.
			f = new ESLField(new ConfigId(-20), FieldPresentationType.Gfx, padding);

			final DrawShapeImage image = new DrawShapeImage(
					new Rectangle(height / 2 - offViewImage.getImage().getWidth() / 2, startY, offViewImage.getImage().getWidth(),
							offViewImage.getImage().getHeight()),
					RuleAggregation.Any, RuleAggregation.All, palette);
			image.setHardValueMultiPropNull(offViewImage.getName());

			f.addPresentation(image);
			offview.addField(f);
		}

		// Led presentation
		if (validationService.validate(barcode, EslFeature.FLASHING_LED)) {
			// The LED field has no presentation; its presence alone adds the LED to the view.
			f = new ESLField(new ConfigId(-21), FieldPresentationType.LED, padding);
			offview.addField(f);
		}

		return offview;
	}

	/**
	 * Pairs the configured file name with the decoded image. Lombok generates getters, and the
	 * constructor properties annotation names the constructor's two arguments.
	 */
	@Data
	@AllArgsConstructor(onConstructor = @__({ @ConstructorProperties({ "name", "image" }) }))
	private static class ImageName {
		private final String name;
		private final BufferedImage image;
	}

	/**
	 * Loads up to three images named by system parameters, in the order large, medium, small. It
	 * returns the first whose height plus neededHeight fits the resolution height and whose width
	 * fits the resolution width. These checks use the resolution as reported, not the
	 * orientation-swapped values.
	 */
	private ImageName selectFittingImage(final EslDriverType dm, final int neededHeight) {

		final List<ImageName> images = new ArrayList<>();
		String imageName;
		imageName = systemParameters.getString(SystemParameters.DM_OFF_VIEW_IMAGE_LARGE);
		// An empty parameter means this size is not configured, and it is skipped. A read failure
		// is only logged, so the next size is still tried.
		if (!imageName.isEmpty()) {
			try {
				images.add(new ImageName(imageName, new ImageUtilsImpl().readImageFromDisk(
						R3ServerFileUtil.R3Folder.IMAGES.getAbsolutePath() + File.separatorChar + imageName)));
			} catch (IOException e) {
				log.warn("L65253 : Unable to read (as specified in systemparameter DM_OFF_VIEW_IMAGE_LARGE) image: {} error: {}", imageName,
						e.getMessage());
			}
		}
		imageName = systemParameters.getString(SystemParameters.DM_OFF_VIEW_IMAGE_MEDIUM);
		if (!imageName.isEmpty()) {
			try {
				images.add(new ImageName(imageName, new ImageUtilsImpl().readImageFromDisk(
						R3ServerFileUtil.R3Folder.IMAGES.getAbsolutePath() + File.separatorChar + imageName)));
			} catch (IOException e) {
				log.warn("L65254 : Unable to read (as specified in systemparameter DM_OFF_VIEW_IMAGE_MEDIUM) image: {} error: {}", imageName,
						e.getMessage());
			}
		}
		imageName = systemParameters.getString(SystemParameters.DM_OFF_VIEW_IMAGE_SMALL);
		if (!imageName.isEmpty()) {
			try {
				images.add(new ImageName(imageName, new ImageUtilsImpl().readImageFromDisk(
						R3ServerFileUtil.R3Folder.IMAGES.getAbsolutePath() + File.separatorChar + imageName)));
			} catch (IOException e) {
				log.warn("L65255 : Unable to read (as specified in systemparameter DM_OFF_VIEW_IMAGE_SMALL) image: {} error: {}", imageName,
						e.getMessage());
			}
		}
		// First fit wins, so the order the images were added in makes large preferred over medium
		// and medium over small.
		for (final ImageName image : images) {
			int actualHeight = neededHeight;
			actualHeight += image.getImage().getHeight();
			final int width = image.getImage().getWidth();
			if (actualHeight <= dm.getDmLabelScreenResolution().height && width <= dm.getDmLabelScreenResolution().width) {
				log.debug("L65258 : Using image: {}", image.getName());
				return image;
			} else {
				log.trace("L65256 : Not using image (doesnt fit on screen): {}", image.getName());
			}
		}
		log.debug("L65257 : No image found, none fits or none specified. Number of specified: {}", images.size());
		return null;
	}

	private ESLView buildSegmentOffView(final ValidESLBarcode barcode, final DeviceCapabilities deviceCaps) {
		final Map<?, ?> fields = deviceCaps.getDeviceFile().getAllDeviceFields();
		final boolean hasmainprice = fields.containsKey(new SegmentFieldNameImpl("mainprice"));
		final boolean hasText = fields.containsKey(new SegmentFieldNameImpl("text"));
		final boolean hasunitprice = fields.containsKey(new SegmentFieldNameImpl("unitprice"));
		// A missing mainprice field is only logged; the mainprice presentation is still added
		// below.
		if (!hasmainprice) {
			log.warn("L65251 : PLType: {} does not have a Mainprice field. Unable to generate offview content, off view blank.", barcode.getPLTypeId());
		}
		// For a freezer, a missing text or unitprice field is only logged; the freezer branch
		// below then uses whichever field exists.
		if ((!hasText || !hasunitprice) && deviceCaps.getDefaultDriver().isFreezer()) {
			log.warn("L65252 : PLType is freezwer: {} does not have a text field or unitprice field. Unable to generate correct freezer offview content.",
					barcode.getPLTypeId());
		}
		// Off view with id -17
		final ESLView offview = new ESLView(new ConfigId(-17), "DefaultOffView", ViewType.OFF, false);
		ESLField f;
		ESLSegmentFieldPresentation p;

		// The mainprice field takes id -17 and the freezer field takes fieldconfigId - 1, i.e.
		// -18.
		int fieldconfigId = -17;

		f = new ESLField(new ConfigId(fieldconfigId), FieldPresentationType.Segment, 0);
		p = new ESLSegmentFieldPresentation("OFF", null, new SegmentFieldNameImpl("mainprice"), false, RuleAggregation.All, RuleAggregation.All);

		f.addPresentation(p);
		offview.addField(f);

		if (deviceCaps.getDefaultDriver().isFreezer()) {
			// Text is preferred over unitprice for "ICE". If the device has neither field, no
			// freezer field is added.
			if (hasText) {
				f = new ESLField(new ConfigId(fieldconfigId - 1), FieldPresentationType.Segment, 0);
				p = new ESLSegmentFieldPresentation("ICE", null, new SegmentFieldNameImpl("text"), false, RuleAggregation.All, RuleAggregation.All);
				f.addPresentation(p);
				offview.addField(f);
			} else if (hasunitprice) {
				f = new ESLField(new ConfigId(fieldconfigId - 1), FieldPresentationType.Segment, 0);
				p = new ESLSegmentFieldPresentation("ICE", null, new SegmentFieldNameImpl("unitprice"), false, RuleAggregation.All, RuleAggregation.All);
				f.addPresentation(p);
				offview.addField(f);
			}
		}

		// Same LED field, with the same id and rule as the dot-matrix view.
		if (validationService.validate(barcode, EslFeature.FLASHING_LED)) {
			f = new ESLField(new ConfigId(-21), FieldPresentationType.LED, 0);
			offview.addField(f);
		}

		return offview;
	}

}
