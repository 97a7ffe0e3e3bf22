/*
 * Holds a view's settings and fields, and works out from them the register the view is sent to,
 * whether it scrolls, and which link positions its presentations read. The register comes from a
 * RegisterSource the caller picks, or from the view's own config register when that source asks
 * for it.
 */
package se.tortevio.eslconfig.configpojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.enums.ViewType;

/**
 * One view of a model: its fields, the IPF a price view is for, the register an info view is
 * stored in and the pages it scrolls through.
 */
@Getter
@Setter
public class ESLView implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Decides the register a view is sent to.
     */
    public interface RegisterSource {

        /**
         * True when the view's own config register is used.
         */
        boolean useUserSpecified();

        /**
         * Called only when useUserSpecified returns false; otherwise ESLView reads its config
         * register itself.
         */
        byte getESLRegister(ESLView view);
    }

    /**
     * Always the view's own config register.
     */
    public static final RegisterSource CONFIG_REGISTRY_SOURCE = new RegisterSource() {
        @Override
        public boolean useUserSpecified() {
            return true;
        }

        @Override
        public byte getESLRegister(ESLView view) {
            // A view without a config register gets register 0.
            return view.getConfigRegister() == null ? 0 : view.getConfigRegister();
        }
    };

    private ConfigId id;
    private String name;
    private ViewType type;
    private boolean flash;
    private String ipf;
    private Byte configRegister;
    /**
     * Each entry is one page the view shows; its size gives both the page count and whether the
     * view scrolls.
     */
    private List<Byte> actualPages = new ArrayList<>();
    private List<ESLField> fields = new ArrayList<>();

    public ESLView() {
    }

    public ESLView(ConfigId id, String name, ViewType type, boolean flash) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.flash = flash;
    }

    public void addField(ESLField field) {
        fields.add(field);
    }

    public byte getESLRegister(RegisterSource source) {
        if (source.useUserSpecified()) {
            // The source's own getESLRegister is not called in this case.
            return CONFIG_REGISTRY_SOURCE.getESLRegister(this);
        }
        return source.getESLRegister(this);
    }

    public boolean hasFlash() {
        return flash;
    }

    /**
     * A view scrolls when it shows more than one page.
     */
    public boolean hasScroll() {
        return actualPages.size() > 1;
    }

    /**
     * Ignored by JSON, like the other derived getters, so only the stored fields are written.
     */
    @JsonIgnore
    public int getNumOfScrollPages() {
        return actualPages.size();
    }

    @JsonIgnore
    public boolean isPriceView() {
        return type == ViewType.PRICE;
    }

    @JsonIgnore
    public boolean isInfoView() {
        return type == ViewType.INFO;
    }

    @JsonIgnore
    public boolean isOffView() {
        return type == ViewType.OFF;
    }

    /**
     * The link positions whose items the view's presentations read.
     */
    @JsonIgnore
    public Set<Integer> getLinkPosistions() {
        // A TreeSet, so each position appears once across all fields and the positions come back
        // in ascending order.
        Set<Integer> positions = new TreeSet<>();
        for (ESLField field : fields) {
            for (ESLFieldPresentation presentation : field.getPresentations()) {
                positions.add(presentation.getLinkPosition());
            }
        }
        return positions;
    }

    @Override
    public String toString() {
        return "ESLView(" + id + ", " + name + ", " + type + ")";
    }
}
