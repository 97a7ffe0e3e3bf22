/*
 * Static holder for one Spring ApplicationContext so code without injection can look beans up by
 * type or name; setContext must run first, since both getBean methods dereference the field.
 */
package se.tortevio.bootloader;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;

public class PricerApplicationContextHolder {

    private static ApplicationContext context;

    public static <T> T getBean(Class<T> beanClass) throws BeansException {
        return context.getBean(beanClass);
    }

    public static Object getBean(String beanString) {
        return context.getBean(beanString);
    }

    public static void setContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static ApplicationContext getContext() {
        return context;
    }
}
