/*
 * Sends records with a KafkaProducer that reaches no broker, so every send fails, and checks what
 * the send still records. It leaves a KafkaProducer call step and trace headers on the record,
 * which KafkaProfile.recvKafkaHeader reads back into a receiving transaction. A record made inside
 * a transaction but sent on another thread opens one linked transaction.
 */
package valvadex.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.ApiCallStep;
import valvadex.lang.step.MessageStep;
import valvadex.spring2_5.KafkaProfile;

class KafkaTest {
	/** No broker listens there: each send fails after max.block.ms. */
	static final KafkaProducer<String, String> producer = new KafkaProducer<>(Map.of("bootstrap.servers", "localhost:9",
			"max.block.ms", 100, "key.serializer", StringSerializer.class, "value.serializer", StringSerializer.class));

	@AfterAll
	static void close() {
		producer.close(Duration.ZERO);
	}

	@Test
	void sendRecordsCallStepAndHeadersThatReceiveReads() throws Exception {
		TraceContext ctx = TxTrace.startTx("send");
		// A distinct mtid per test lets the receiving side be matched to this sender.
		ctx.mtid = 77;
		ProducerRecord<String, String> record = new ProducerRecord<>("orders", "k", "v");
		try {
			// The failed send comes back through the returned future rather than as a throw, so
			// the step is checked without waiting for it.
			producer.send(record);
		} finally {
			TxTrace.endTx(ctx, null);
		}
		ApiCallStep step = (ApiCallStep) ctx.profile.get(0);
		assertEquals("KafkaProducer", step.spec.driver);
		assertEquals("orders", step.spec.url);
		assertNotEquals(0, step.spec.stepId);
		assertNotNull(record.headers().lastHeader(ConfMTrace._trace_mtrace_poid_key));

		// Set without reload; the Host.set below reloads the settings, so both take effect
		// together and the poid header is listed as # instead of its value.
		System.setProperty("trace_http_header_ignore_keys", ConfMTrace._trace_mtrace_poid_key);
		Host.set("trace_kafka_header_enabled", "true");
		TraceContext recv = new TraceContext(1, "recv");
		try {
			KafkaProfile.recvKafkaHeader(recv, "orders", record.headers());
		} finally {
			// Cleared before the reload in the next line, so later tests see no ignored keys and
			// the header flag off.
			System.clearProperty("trace_http_header_ignore_keys");
			Host.set("trace_kafka_header_enabled", "false");
		}
		assertEquals(77, recv.mtid);
		assertEquals(step.spec.stepId, recv.mcaller_stepId);
		assertEquals(ctx.txid, recv.mcaller_txid);
		String listed = ((MessageStep) recv.profile.get(0)).desc;
		assertTrue(listed.contains(ConfMTrace._trace_mtrace_traceparent_key + "=00-"), listed);
		assertTrue(listed.contains(ConfMTrace._trace_mtrace_poid_key + "=#\n"), listed);
	}

	@Test
	void recordSentOnAnotherThreadOpensLinkedTransaction() throws Exception {
		TraceContext ctx = TxTrace.startTx("maker");
		ctx.mtid = 78;
		ProducerRecord<String, String> record = new ProducerRecord<>("linked", "k", "v");
		TxTrace.endTx(ctx, null);

		// The outer get only waits for send to return its Future on a common-pool thread with no
		// transaction; sent.get then reports the broker failure.
		Future<RecordMetadata> sent = CompletableFuture.supplyAsync(() -> producer.send(record)).get();
		assertThrows(ExecutionException.class, sent::get);
		TraceContext linked = Host.ended("[reactor-kafka-scheduler] linked").get(0);
		// Exactly one transaction bears that name, so the send opened a single linked one.
		assertEquals(1, Host.ended(linked.name).size());
		assertEquals(ctx.txid, linked.mcaller_txid);
		assertEquals(78, linked.mtid);
		assertNotEquals(0, linked.mcaller_stepId);
		assertEquals("linked", ((ApiCallStep) linked.profile.get(0)).spec.url);
	}
}
