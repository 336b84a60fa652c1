/*
 * Runs the HelloWorld layer through LayerRunner, which loads the layer by class name and starts
 * it. The test checks that the layer reports code 999 with its failure message.
 */
package com.normevio.codegraph.v3.builder.sample;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.normevio.codegraph.v3.builder.LayerRunner;
import com.normevio.codegraph.v3.builder.layer.sdk.Result;

import org.junit.jupiter.api.Test;

class HelloWorldTest {

    @Test
    void builderRunsTheLayerToItsAlwaysFailedResult() throws Exception {
        Result result = LayerRunner.run(HelloWorld.class.getName());
        assertEquals(999, result.getCode());
        assertEquals("Always failed build", result.getMessage());
    }
}
