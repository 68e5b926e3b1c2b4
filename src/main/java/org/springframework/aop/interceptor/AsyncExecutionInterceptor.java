/*
 * Traces Spring async method calls: on a thread that has a trace context, it names the target
 * method, adds a "Spring Async" message step to the caller's profile, and swaps the invocation for
 * a wrapper whose proceed() opens a child trace linked to that step, then closes it. If the config
 * flag is off or there is no local context, the call goes straight to
 * OriginMethod.callThrowable(). Method names are cached in a shared static table, and errorCount
 * caps logging on every failure path.
 */
package org.springframework.aop.interceptor;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInvocation;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxChild;
import valvadex.agent.api.trace.TxMethod;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.var.IntString;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.LinkedMap;

@Weaving
public class AsyncExecutionInterceptor {
	/**
	 * Caches each Method's display name and its hash, so the name is built and hashed once per
	 * method; the whole table is cleared whenever the prefix-change flag is set.
	 */
	private static LinkedMap<Method, IntString> nameTable = new LinkedMap<Method, IntString>(513, 0.7f).setMax(213);
	/**
	 * Shared log budget: each failure decrements it and logs only while the old value was >= 0, so
	 * starting from 30 at most 31 failures are printed.
	 */
	static int errorCount = 30;
	static String prefix=null;
	
	public Object invoke(MethodInvocation invocation) throws Throwable {
		if (ConfTrace.trace_spring_async_annotation_enabled == false)
			return OriginMethod.callThrowable();
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return OriginMethod.callThrowable();
		try {
			if (ConfTrace._has_changed_spring_async_annotation_name_prefix) {
				nameTable.clear();
			}
			// Gives the context a multi-trace id only if it has none yet, so the id is set once
			// per context.
			if (ConfTrace.trace_spring_async_annotation_mtrace_enabled && ctx.mtid == 0L) {
				ctx.mtid = KeyGen.next();
				ctx.mtid_build_checked = true;
			}
			Object o = invocation.getThis();
			IntString name = nameTable.get(invocation.getMethod());
			if (name == null) {
				name = new IntString();
				
				// With prefix "P", a target of class OrderService and method send, the name
				// becomes "P OrderService.send"; a null target gives "P none.send".
				String className = o==null?ConfTrace.trace_spring_async_annotation_name_prefix + " none":ConfTrace.trace_spring_async_annotation_name_prefix + " " + o.getClass().getSimpleName();
				name.v2 = className + "." + invocation.getMethod().getName();
				name.v1 = HashUtil.hash(name.v2);
				nameTable.put(invocation.getMethod(), name);
			}

			TxMethod.method(ctx, name.v1, name.v2, 0);
			MessageStepX step = new MessageStepX();
			step.start_time = ctx.getElapsedTime();
			step.title = "Spring Async";
			int hash = HashUtil.hash(step.title);
			DataTextAgent.MESSAGE.add(hash, step.title);
			// childTxId and stepId are captured by the wrapper below and passed to
			// startSpringAsync, which ties the child trace to this step.
			long childTxId = KeyGen.next();
			step.desc = name.v2 + "#" + childTxId;
			step.setAttr("ctxid", new DecimalValue(childTxId));
			step.setAttr("offset", new DecimalValue(ctx.getElapsedTime()));
			long stepId = KeyGen.next();
			step.setAttr("stepId", new DecimalValue(stepId));
			ctx.profile.add(step);
			
			
			final String asyncMethodName = name.v2;
			final MethodInvocation invocationOrg = invocation;
			// The parameter is replaced by a delegating wrapper before
			// OriginMethod.callThrowable() runs; every method except proceed() forwards unchanged.
			invocation = new MethodInvocation() {
				@Override
				public Method getMethod() {
					return invocationOrg.getMethod();
				}

				@Override
				public Object[] getArguments() {
					return invocationOrg.getArguments();
				}

				@Override
				public Object proceed() throws Throwable {
					Throwable thr = null;
					TraceContext fCtx = null;
					try {
						// If this throws, fCtx stays null: the target still runs, and the finally
						// block only detaches.
						fCtx = TxChild.startSpringAsync(ctx, asyncMethodName, stepId, childTxId);
					} catch(Throwable t) {
						if (errorCount-- >= 0) {
							Logger.println("Spring Async", t);
						}
					}
					try {
						return invocationOrg.proceed();
					} catch (Throwable t) {
						// Kept so that endChild can record the error; the throwable is then
						// rethrown unchanged.
						thr = t;
						throw t;
					} finally {
						try {
							if (fCtx != null) {
								TxChild.endChild(fCtx, thr);
							} else {
								TraceContextManager.detach();
							}
						} catch (Throwable t) {
							if (errorCount-- >= 0) {
								Logger.println("Spring Async", t);
							}
						}
					}
				}

				@Override
				public Object getThis() {
					return invocationOrg.getThis();
				}

				@Override
				public AccessibleObject getStaticPart() {
					return invocationOrg.getStaticPart();
				}

			};
			
		} catch (Throwable t) {
			if(errorCount -- >=0) {
				Logger.println("Spring Async", t);
			}
		}
		return OriginMethod.callThrowable();
	}
}
