package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;

import lombok.Getter;
import se.tortevio.eslconfig.configpojo.ESLView;

/**
 * Class that stores info about the latest sent view to label.
 */
@Getter
public class PLRequestTypeDataLastSentView extends PLRequestTypeDataNoOp {

    /**
     * The complete last sent view matching the register.
     */
    private final ESLView lastSentView;

    /**
     * The register the last sent view belongs to.
     */
    private final int register;

    /**
     * The names map the parameters onto the properties for deserialization. There are no setters,
     * so both values are fixed after construction.
     */
    @ConstructorProperties({"lastSentView", "register"})
    public PLRequestTypeDataLastSentView(ESLView lastSentView, int register) {
        this.lastSentView = lastSentView;
        this.register = register;
    }
}
