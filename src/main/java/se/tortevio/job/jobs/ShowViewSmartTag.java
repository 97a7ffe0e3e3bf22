/*
 * Scheduled job with a duration in minutes. It asks the label service to show a chosen page, 0 to
 * 7, on DM labels for that many seconds. It then sleeps for the same time before returning OK. The
 * page comes from the PAGE_NUMBER parameter, whose offered values are fixed here.
 */
package se.tortevio.job.jobs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.job.SchedulableJob;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;

@Component("ShowViewSmartTag")
public class ShowViewSmartTag extends SchedulableJob
{
    private static final Logger log = LogManager.getLogger(ShowViewSmartTag.class);

    public static final String PARAMETER_KEY_PAGE_NUMBER = "PAGE_NUMBER";

    @Autowired
    private PricerLabelServiceInternal pricerLabelService;

    @Override
    public boolean hasDuration()
    {
        return true;
    }

    @Override
    public List<RemoteSchedulableJob.ExtraParameter> getExtraParameters() throws Exception
    {
        // The keys "0" to "7" are what executeJob parses as the page byte, and the values are
        // their labels. LinkedHashMap keeps them in page order.
        final Map<String, String> selectableValues = new LinkedHashMap<>();
        selectableValues.put("0", "Page 0");
        selectableValues.put("1", "Page 1");
        selectableValues.put("2", "Page 2");
        selectableValues.put("3", "Page 3");
        selectableValues.put("4", "Page 4");
        selectableValues.put("5", "Page 5");
        selectableValues.put("6", "Page 6");
        selectableValues.put("7", "Page 7");
        return new ArrayList<>(Collections.singletonList(new RemoteSchedulableJob.ExtraParameter(PARAMETER_KEY_PAGE_NUMBER, false, selectableValues)));
    }

    @Override
    public ExecuteJobStatus executeJob(final int jobId, final Integer duration, final Map<String, String> parameters)
    {
        try
        {
            // A missing key or a non-numeric value throws here, and the job returns FAILED before
            // showViewD2Dm is called.
            final byte pageNumber = Byte.parseByte(parameters.get(PARAMETER_KEY_PAGE_NUMBER));
                // The multiplication is done in int and the result is then widened to long. For
                // example, a duration of 10 gives 600L seconds. A null duration throws a
                // NullPointerException and leads to FAILED.
                pricerLabelService.showViewD2Dm((long) (duration.intValue() * 60), pageNumber);

        }
        catch (Exception e)
        {
            log.error("E70166 : Error in ShowViewSmartTag job", e);
            return ExecuteJobStatus.FAILED;
        }

        try
        {
            // Same minutes-to-milliseconds conversion as the show time: a duration of 10 sleeps
            // 600000 ms on the job's thread.
            Thread.sleep(duration * 60 * 1000);
        } catch (InterruptedException e) {
            // Interruption returns FAILED although the page has already been shown.
            log.error("E70177 : Sleep failed", e);
            return ExecuteJobStatus.FAILED;
        }

        return ExecuteJobStatus.OK;
    }
}
