/*
 * Stand-in for the CodeGraph v3 builder's part in running a layer: it loads the layer class by
 * name, starts it, and prints the result's code and message.
 */
package com.normevio.codegraph.v3.builder;

import com.normevio.codegraph.v3.builder.layer.sdk.ConfigurationProvider;
import com.normevio.codegraph.v3.builder.layer.sdk.LayerSdkEntryPoint;
import com.normevio.codegraph.v3.builder.layer.sdk.Result;

public class LayerRunner {

    public static Result run(String layerClassName) throws ReflectiveOperationException {
        LayerSdkEntryPoint layer = (LayerSdkEntryPoint) Class.forName(layerClassName)
                .getDeclaredConstructor().newInstance();
        return layer.start(new ConfigurationProvider() { });
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        Result result = run(args[0]);
        System.out.println(result.getCode() + " " + result.getMessage());
    }
}
