/*
 * Decides how a view's frames are generated. createFrameGeneratorInfo compares the new view with
 * the comparison view and also looks at the request type and the label's last state. It returns a
 * FrameGeneratorInfo with flags and pages to lock. createFrameGenerator then picks the LDPage or
 * LDData generator from that info's useLDPage flag. A link, a forced update, a missing comparison
 * view or a roaming label all get the full set of frames.
 */
package se.tortevio.plframetransmission.datagenerator.d1image;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.request.PLRequestTypeDataViewTransmissionHandling;
import se.tortevio.serverapi.enums.ViewType;

class FrameGeneratorFactory {

    private static final Logger logger = LogManager.getLogger(FrameGeneratorFactory.class);

    static FrameGenerator createFrameGenerator(FrameGeneratorInfo fgi, PricerLabel label,
                                                              ESLConfigurationServiceInternal internal) {
        // A true useLDPage selects FrameGeneratorLDPage; otherwise FrameGeneratorLDData is used.
        return fgi.isUseLDPage() ? new FrameGeneratorLDPage(label, internal) : new FrameGeneratorLDData(label, internal);

    }

    static FrameGeneratorInfo createFrameGeneratorInfo(ESLView newView, PLRequestType requestType, PricerLabel label, PLRequestTypeDataViewTransmissionHandling dto) {


        if (newView == null ) {
            throw new IllegalArgumentException("Internal Error. New view must be provided.");
        }

        // Price views are compared against the stored view in dto; any other view is compared with
        // itself, so the null case below can arise only for price views.
        ESLView oldViewToCompare = newView.isPriceView() ? dto.getStoredView() : newView;


        if (requestType != PLRequestType.LINK && requestType != PLRequestType.FORCED_UPDATE && oldViewToCompare == null) {
            logger.warn("L65162 : Internal error, no old view provided for an update request. Recoverable, frames generated as for LINK.");
        }

        if (requestType == PLRequestType.LINK || requestType == PLRequestType.FORCED_UPDATE || oldViewToCompare == null || label.getLastState() == ESLState.ROAMING) {
            // Constructor arguments follow the field order of FrameGeneratorInfo. Here LDPage,
            // ending LDB mode, leading display control and forced generation are all on, and a
            // leading two-byte frame is added only for price views.
            return new FrameGeneratorInfo(true,true,false , newView.getType() == ViewType.PRICE ,true,false,new ArrayList<>(),true);
        } else {
            if (newView.getType() == ViewType.PRICE) {
                // Scrolling price views always refresh both display-control frames, even when the
                // view id is unchanged.
                boolean forceUpdateFrames = newView.hasScroll() ;

                if (oldViewToCompare.getId().equals(newView.getId())) {
                    // With the same view id, the data frames are used, and the display-control
                    // frames come only if the view scrolls.
                    return new FrameGeneratorInfo(false,false,forceUpdateFrames,false,forceUpdateFrames,false,new ArrayList<>(),false);
                }

                // A change in flash state between the two views forces the ending display control
                // below.
                boolean forceAddF6Frames = oldViewToCompare.hasFlash() != newView.hasFlash();

                if (newView.hasScroll() != oldViewToCompare.hasScroll()) {
                    List<Integer> lockFrames = new ArrayList<>();
                    boolean useLeadingDispCtrl;
                    boolean useEndingSynchDispCtrl;

                    // Transition between a scrolling and a non-scrolling view
                    if (oldViewToCompare.hasScroll() ) {
                        // Leaving a scrolling view locks the pages that the old view had and the
                        // new one lacks.
                        lockFrames = getAddedScrollPages(oldViewToCompare, newView);

                        useLeadingDispCtrl = true;
                        useEndingSynchDispCtrl = false;
                    } else {
                        useLeadingDispCtrl = false;
                        useEndingSynchDispCtrl = true;
                    }

                    // Only the branch leaving a scrolling view reaches this check, so an ending
                    // sync is added there only when the new view flashes.
                    if (useLeadingDispCtrl) {
                        useEndingSynchDispCtrl |= newView.hasFlash();
                    }
                    // Entering a scrolling view always ends with display control; leaving one does
                    // so only if the new view flashes or the flash state changed.
                    boolean useEndingDispCtrl = useEndingSynchDispCtrl || forceAddF6Frames;

                    return new FrameGeneratorInfo(true,false, useEndingDispCtrl, false, useLeadingDispCtrl, false,lockFrames, false);
                } else if (newView.hasScroll() && oldViewToCompare.hasScroll()) {
                    // Scroll to scroll
                    boolean useEndingDispCtrl = forceAddF6Frames || forceUpdateFrames;

                    // Scroll to scroll uses LDPage and locks pages dropped from the old view. The
                    // ending frame comes on a flash change; the leading frame always comes, since
                    // the new view scrolls.
                    return new FrameGeneratorInfo(true,false,useEndingDispCtrl,false,forceUpdateFrames,false, getAddedScrollPages(oldViewToCompare,newView),false);
                } else {
                    // Neither view scrolls, so only a flash change is reported and no control
                    // frames are requested.
                    return new FrameGeneratorInfo(false, false, false, false, false, forceAddF6Frames,new ArrayList<>(),false);
                }
            } else  {
                ESLView persistentView = dto.getStoredView();
                ESLView updatedView = dto.getListedView();

                // Non-price views use LDPage when dto lacks either the stored view or the listed
                // view; otherwise they use LDData.
                boolean useLDPage = (updatedView == null || persistentView  == null || oldViewToCompare == null) ? true : false;

                return new FrameGeneratorInfo(useLDPage,false,false,false,false,false,new ArrayList<>(),false);
            }

        }

    }

    private static SystemParameterInternal getSystemParameter() {
        return PricerApplicationContextHolder.getBean(SystemParameterInternal.class);
    }

    /**
     * Returns an empty list unless the old view has more scroll pages than the new one. Otherwise
     * it returns the pages in the old view but not the new; old {1,2,3} and new {1} give 2 and 3,
     * in hash set order.
     */
    private static List<Integer> getAddedScrollPages(ESLView oldView, ESLView newView) {
        List<Integer> result = new ArrayList<>();

        if (oldView.getNumOfScrollPages()> newView.getNumOfScrollPages()) {

            Set<Byte> set = new HashSet<>(oldView.getActualPages());
            Set<Byte> set2 = new HashSet<>(newView.getActualPages());
            set.removeAll(set2);
            result.addAll(set.stream().map(Byte::intValue).collect(Collectors.toList()));
        }

        return result;
    }

}
