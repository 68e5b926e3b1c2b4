package org.apache.kafka.clients.producer;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.spring2_5.KafkaProfile;

@Weaving
public abstract class KafkaProducer<K, V> implements Producer<K, V> {
	@Override
	public Future<RecordMetadata> send(ProducerRecord<K, V> record, Callback callback) {
		TraceContext sCtx = null;

		if (record.txid != 0L) {
			sCtx = valvadex.agent.api.trace.TxTrace.startTx("[reactor-kafka-scheduler] " + record.topic());
			if (sCtx != null) {
				sCtx.mtid = record.mtid;
				sCtx.mcaller_txid = record.txid;
				sCtx.mcaller_stepId = record.stepId;
			}
		}

		Headers header = record.headers();
		String topic = record.topic();

		HttpCallSpec spec = new HttpCallSpec();
		spec.driver = valvadex.agent.conf.ConfTrace.trace_kafka_name_producer;
		spec.host = "";
		spec.port = 0;
		spec.url = topic;
		spec.stepId = KafkaProfile.sendKafkaHeader(header);
		HttpcContext ctx = TxHttpC.startHttpCall(spec);

		Future<RecordMetadata> out = null;
		try {
			out = (Future<RecordMetadata>) OriginMethod.call();
			if (sCtx != null) {
				out = new MyFuture(out, sCtx);
			}
			return out;
		} finally {
			TxHttpC.endHttpCall(ctx, 0, null, null);
			valvadex.agent.api.trace.TxTrace.endTx(sCtx, null);
		}
	}

	public static class MyFuture implements Future<RecordMetadata> {

		Future<RecordMetadata> out;

		public MyFuture(Future<RecordMetadata> out, TraceContext sCtx2) {
			this.out = out;
			this.sCtx = sCtx2;
		}

		TraceContext sCtx;

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			try {
				return out.cancel(mayInterruptIfRunning);
			} finally {
				valvadex.agent.api.trace.TxTrace.endTx(sCtx, null);
				sCtx = null;
			}
		}

		@Override
		public boolean isCancelled() {
			return out.isCancelled();
		}

		@Override
		public boolean isDone() {
			return out.isDone();
		}

		@Override
		public RecordMetadata get() throws InterruptedException, ExecutionException {
			try {
				return out.get();
			} finally {
				valvadex.agent.api.trace.TxTrace.endTx(sCtx, null);
				sCtx = null;
			}
		}

		@Override
		public RecordMetadata get(long timeout, TimeUnit unit)
				throws InterruptedException, ExecutionException, TimeoutException {
			try {
				return out.get(timeout, unit);
			} finally {
				valvadex.agent.api.trace.TxTrace.endTx(sCtx, null);
				sCtx = null;
			}
		}

	}
}
