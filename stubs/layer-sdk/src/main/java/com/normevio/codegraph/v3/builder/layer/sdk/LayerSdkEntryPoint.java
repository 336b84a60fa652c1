/*
 * Stand-in for the CodeGraph v3 builder's layer SDK: the entry point the builder starts a layer by.
 */
package com.normevio.codegraph.v3.builder.layer.sdk;

public interface LayerSdkEntryPoint {

    Result start(ConfigurationProvider configurationProvider);
}
