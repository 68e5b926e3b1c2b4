package org.apache.kafka.clients.producer;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * Keeps, on a record made inside a transaction, that transaction's txid and mtid and a new caller
 * step id, so that KafkaProducer.send on another thread can open a transaction linked to it.
 */
@Weaving
public abstract class ProducerRecord<K, V> {
	long txid;
	long mtid;
	long stepId;

	public ProducerRecord() {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			txid = ctx.txid;
			mtid = ctx.mtid;
			stepId = TraceContext.getNextCallerStepId();
		}
	}

	public abstract String topic();

	public abstract Headers headers();
}
