/*
 * Provides one shared Brave Tracing instance. It samples every trace, uses 128-bit trace ids,
 * propagates context in the W3C Trace Context format and copies the current trace ids into the
 * SLF4J MDC for logging.
 */
package de.drariren.panstar.sdk.soap.handler;

import brave.Tracing;
import brave.context.slf4j.MDCScopeDecorator;
import brave.propagation.ThreadLocalCurrentTraceContext;
import brave.propagation.tracecontext.TraceContextPropagation;
import brave.sampler.Sampler;

public final class DefaultTracing
{

  public static final Tracing INSTANCE = Tracing.newBuilder()
    .currentTraceContext(ThreadLocalCurrentTraceContext.newBuilder()
      .addScopeDecorator(MDCScopeDecorator.get())
      .build())
    .propagationFactory(TraceContextPropagation.newFactoryBuilder().build())
    .sampler(Sampler.ALWAYS_SAMPLE)
    .traceId128Bit(true)
    .build();

  private DefaultTracing()
  {
    // Do not instantiate
  }
}
