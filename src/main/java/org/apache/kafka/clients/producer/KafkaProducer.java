/*
 * Traces a Kafka producer send as an outbound call and, when the record carries a caller
 * transaction id, opens a separate transaction linked to that caller. send builds an HttpCallSpec
 * from the topic and the step id returned by KafkaProfile.sendKafkaHeader, then keeps the future
 * returned by OriginMethod.call. A finally block ends both the call and the linked transaction.
 * When a linked context exists, the returned future is a MyFuture, which ends that context again
 * on cancel or get.
 */
package org.apache.kafka.clients.producer;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.spring2_5.KafkaProfile;

@Weaving
public abstract class KafkaProducer<K, V> implements Producer<K, V> {

    public Future<RecordMetadata> send(ProducerRecord<K, V> record, Callback callback) {
		TraceContext sCtx = null;
		
		// A txid of 0 means there is no caller, so sCtx stays null and the future is returned
		// unwrapped.
		if ( record.txid !=0 ){
			sCtx = TxTrace.startTx("[reactor-kafka-scheduler] " + record.topic());
			if ( sCtx != null ) {
				sCtx.mtid = record.mtid;
				sCtx.mcaller_txid = record.txid;
				sCtx.mcaller_stepId = record.stepId;
			}
		}
		
		Headers header = record.headers();
		String topic = record.topic();
		
		HttpCallSpec spec = new HttpCallSpec();
		spec.driver = ConfTrace.trace_kafka_name_producer;
		spec.host = "";
		// Host and port are left empty and zero, so the topic alone identifies the target.
		spec.port = 0;
		spec.url = topic;
		spec.stepId = KafkaProfile.sendKafkaHeader(header);
		
    	HttpcContext ctx = TxHttpC.startHttpCall(spec);
    	Future<RecordMetadata> out = null;
    	try {
    		out = OriginMethod.call();
    		if ( sCtx != null ) {
        		out = new MyFuture(out, sCtx);
        	}
    		return out;
    	}finally{
    		// Status 0 and no error are always reported, even when OriginMethod.call throws.
    		TxHttpC.endHttpCall(ctx ,0 , null, null);
    		TxTrace.endTx(sCtx, null);
    	}
    }
	
	public static class MyFuture implements Future<RecordMetadata> {
		Future<RecordMetadata> out;
		TraceContext sCtx;
		
		public MyFuture( Future<RecordMetadata> out, TraceContext sCtx) {
			this.out = out;
			this.sCtx = sCtx;
		}

		public boolean cancel(boolean mayInterruptIfRunning) {
			try{
				return out.cancel(mayInterruptIfRunning);
			}finally{
				TxTrace.endTx(sCtx, null);
				// Clearing the field makes any later get or cancel call pass null to endTx.
				sCtx = null;
			}
		}

		public boolean isCancelled() {
			return out.isCancelled();
		}

		public boolean isDone() {
			return out.isDone();
		}

		public RecordMetadata get() throws InterruptedException, ExecutionException {
			try{
				return out.get();
			}finally{
				TxTrace.endTx(sCtx, null);
				sCtx = null;
			}
		}

		public RecordMetadata get(long timeout, TimeUnit unit)
				throws InterruptedException, ExecutionException, TimeoutException {
			try{
				return out.get(timeout, unit);
			}finally{
				TxTrace.endTx(sCtx, null);
				sCtx = null;
			}
		}
		
	}
	

}
