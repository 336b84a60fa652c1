/*
 * Stand-in for the CodeGraph v3 builder's layer SDK: the configuration the builder hands a layer.
 * No layer reads it yet, so it has no member.
 */
package com.normevio.codegraph.v3.builder.layer.sdk;

public interface ConfigurationProvider {
}
