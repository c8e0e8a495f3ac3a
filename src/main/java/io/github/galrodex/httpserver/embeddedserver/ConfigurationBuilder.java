/*
 * Gathers controllers and an executor thread limit into one Configuration, whose configure() runs
 * in build() before it is returned.
 */
package io.github.galrodex.httpserver.embeddedserver;

public class ConfigurationBuilder {
    private Configuration configuration;

    public ConfigurationBuilder() {
        this.configuration = new Configuration();
    }

    public ConfigurationBuilder add(Controller controller) {
        configuration.add(controller);
        return this;
    }

    /**
     * Returns void, so it cannot be chained like add().
     */
    public void setMaxEventExecutors(int maxThreads){
        configuration.setMaxEventExecutorsThreads(maxThreads);
    }

    public Configuration build() {
        configuration.configure();
        return configuration;
    }
}
