/*
 * Configuration operations of the text adaptor, addressed by integer configuration id.
 */
package se.tortevio.textfileadaptor;

public interface TextAdaptorSubsystem {

    Integer createConfiguration();
    void deleteConfiguration(int id);
    ConfigData getConfiguration(int id);
    String updateConfiguration(ConfigData newData);

}
