package se.tortevio.autotest;

import org.springframework.stereotype.Service;

/**
 * The bean that PublicServicesImpl is handed as "serverTestService".
 */
@Service("serverTestService")
public class ServerTestServiceImpl implements ServerTestService {
}
