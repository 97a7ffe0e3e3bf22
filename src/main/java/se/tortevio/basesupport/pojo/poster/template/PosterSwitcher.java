/*
 * Extends the stored template fields with the list of switching rules; equality includes the base
 * fields and the rules in list order.
 */
package se.tortevio.basesupport.pojo.poster.template;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A poster template that shows one of several designs, chosen by its rules.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class PosterSwitcher extends PosterTemplateBase {
    private static final long serialVersionUID = 1L;

    private List<PosterSwitcherRule> templateRules = new ArrayList<>();
}
