/*
 * Implements the layer SDK entry point so that start always returns one fixed Result, whatever
 * configuration it receives.
 */
package com.normevio.codegraph.v3.builder.sample;

import com.normevio.codegraph.v3.builder.layer.sdk.ConfigurationProvider;
import com.normevio.codegraph.v3.builder.layer.sdk.LayerSdkEntryPoint;
import com.normevio.codegraph.v3.builder.layer.sdk.Result;

public class HelloWorld implements LayerSdkEntryPoint {

    @Override
    public Result start(ConfigurationProvider configurationProvider) {
        // The configuration provider is never read, so every call returns the same code and
        // message.
        return new Result(999, "Always failed build");
    }
}
