/*
 * Scheduled job that recomputes article groups through the article group service. It reports OK on
 * success and FAILED when cloud communication fails.
 */
package se.tortevio.job.jobs;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.basesupport.pojo.error.PricerCloudCommunicationException;
import se.tortevio.esl.articlegroups.ArticleGroupServiceInternal;
import se.tortevio.job.SchedulableJob;

@Component("GenerateArticleGroups")
public class GenerateArticleGroups extends SchedulableJob {
    private static final Logger log = LogManager.getLogger(GenerateArticleGroups.class);

    @Autowired
    private ArticleGroupServiceInternal articleGroupService;

    @Override
    public boolean hasDuration() {
        return false;
    }

    @Override
    public List<RemoteSchedulableJob.ExtraParameter> getExtraParameters() throws Exception {
        return null;
    }

    @Override
    public ExecuteJobStatus executeJob(int jobId, final Integer extraParam, final Map<String, String> parameters) {
        try {
            articleGroupService.computeGroups();
            return ExecuteJobStatus.OK;
        } catch (PricerCloudCommunicationException e) {
            log.debug("L45111 : Cloud communication failure.");
            return ExecuteJobStatus.FAILED;
        }
    }

}
