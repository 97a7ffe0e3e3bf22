package se.tortevio.esl.imageapi;

import se.tortevio.basesupport.pojo.globalenum.PostImageResult;
import se.tortevio.basesupport.pojo.globalenum.ResizePolicy;
import se.tortevio.basesupport.util.ImageUtilsImpl;

/**
 * Image API service. Posts images as item property values.
 */
public interface ImageApiService {
    /**
     * The page selects which "<width>x<height>_<page>" item properties receive the image.
     */
    PostImageResult postImage(String itemId, byte page, byte[] image, ResizePolicy resizePolicy, Long updateTime) throws ImageUtilsImpl.ImageParseException;
}
