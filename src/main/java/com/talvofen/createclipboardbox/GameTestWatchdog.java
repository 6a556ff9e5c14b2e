/*
 * Background daemon thread that, only when GameTest namespaces are enabled, prints every thread's
 * stack to stdout if the run is still going after set delays. arm starts at most one thread, loop
 * counts seconds and decides when to dump, and dump builds and prints one report. Dumps fall at
 * 90, 150 and 210 seconds, after which the thread exits.
 */
package com.talvofen.createclipboardbox;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * GameTest 看门狗：套件运行过久时打印全部线程栈，平时不影响。
 *
 * <p>套件挂起时，本看门狗在运行若干秒后向 stdout 打印一份"全部线程栈"，便于定位挂起点。
 *
 * <p>实现要点：
 * <ul>
 * <li>通过 {@code neoforge.enabledGameTestNamespaces} 系统属性触发；
 *     未设置该属性时完全 no-op</li>
 * <li>dump 间隔：第一次 90 秒后，之后每 60 秒再 dump 一次，最多 3 次</li>
 * <li>用 stdout（System.out）打印</li>
 * <li>daemon 线程——不阻塞 JVM 退出</li>
 * </ul>
 *
 * <p>用 ThreadMXBean 拉线程栈，避免 jstack 子进程依赖。
 */
final class GameTestWatchdog {

	/** 第一次 dump 等待时长（秒）。GameTest 正常应在 5 秒内跑完，90 秒仍未结束即怀疑挂起 */
	private static final int FIRST_DUMP_SECONDS = 90;
	/** 之后每隔这么久再 dump 一次（捕捉变化，或证明卡住） */
	private static final int REPEAT_SECONDS = 60;
	/** 总共 dump 次数上限，到了就退出 watchdog */
	private static final int MAX_DUMPS = 3;

	/**
	 * Guards against starting a second thread when arm is called more than once.
	 */
	private static final AtomicBoolean STARTED = new AtomicBoolean();

	private GameTestWatchdog() {}

	/** 启动看门狗线程；重复调用无效 */
	static void arm() {
		// 只在设置了 GameTest 命名空间时生效；其它启动方式一律跳过
		String ns = System.getProperty("neoforge.enabledGameTestNamespaces");
		// The property is checked before the flag, so calls without the property never set
		// STARTED.
		if (ns == null || ns.isEmpty()) return;
		if (!STARTED.compareAndSet(false, true)) return;

		Thread t = new Thread(GameTestWatchdog::loop, "ccb-gametest-watchdog");
		// As a daemon, the thread never keeps the JVM alive after the game shuts down.
		t.setDaemon(true);
		t.start();
	}

	private static void loop() {
		int waited = 0;
		int dumps = 0;
		try {
			while (true) {
				// waited counts sleeps, not wall-clock seconds, so the time spent in dump pushes
				// later dumps slightly back.
				Thread.sleep(1000L);
				waited++;
				// Trace: waited 90 is the first dump; 150 gives (150-90)%60 == 0 for the second;
				// 210 gives the third, dumps reaches 3 and the loop returns.
				boolean dueFirst = (waited == FIRST_DUMP_SECONDS);
				boolean dueRepeat = (waited > FIRST_DUMP_SECONDS)
						&& ((waited - FIRST_DUMP_SECONDS) % REPEAT_SECONDS == 0);
				if (dueFirst || dueRepeat) {
					dump(waited);
					dumps++;
					if (dumps >= MAX_DUMPS) return;
				}
			}
		} catch (InterruptedException ignored) {
			// Restores the interrupt status; the thread then ends without further dumps.
			Thread.currentThread().interrupt();
		} catch (Throwable ignored) {
			// 看门狗自身出错：放过（不影响套件）
		}
	}

	private static void dump(int waited) {
		StringBuilder sb = new StringBuilder(64 * 1024);
		sb.append("\n\n################ CCB 看门狗：套件已运行 ").append(waited)
		  .append(" 秒仍未结束，dump 全部线程栈 ################\n");
		sb.append("（正常整套耗时 < 5 秒。若见 Server thread 停在某个 CCB 方法里，")
		  .append("那个方法就是挂起点。）\n");
		try {
			ThreadMXBean mx = ManagementFactory.getThreadMXBean();
			// 用 JVM 自带的"检测死锁"顺手标出锁环
			long[] deadlocked = mx.findDeadlockedThreads();
			if (deadlocked != null && deadlocked.length > 0) {
				sb.append("*** 检测到死锁线程：");
				for (long id : deadlocked) sb.append(id).append(' ');
				sb.append("***\n");
			}
			sb.append("当前存活线程数：").append(mx.getThreadCount())
			  .append("，峰值：").append(mx.getPeakThreadCount()).append('\n');
			// Lock and synchronizer details are requested, but only the state, the lock name and
			// the stack frames are printed.
			ThreadInfo[] infos = mx.dumpAllThreads(true, true);
			for (ThreadInfo info : infos) {
				if (info == null) continue;
				sb.append("\n\"").append(info.getThreadName()).append("\" id=")
				  .append(info.getThreadId()).append(' ').append(info.getThreadState());
				if (info.getLockName() != null) sb.append(" on ").append(info.getLockName());
				sb.append('\n');
				StackTraceElement[] st = info.getStackTrace();
				// 限制每线程 40 帧，避免极长栈刷屏
				int limit = Math.min(st.length, 40);
				for (int i = 0; i < limit; i++) {
					sb.append("    at ").append(st[i]).append('\n');
				}
				if (st.length > limit) sb.append("    ... 还有 ").append(st.length - limit).append(" 帧\n");
			}
		} catch (Throwable t) {
			// Failures while gathering stacks go into the report, so the header and footer still
			// print.
			sb.append("dump 线程栈失败：").append(t).append('\n');
		}
		sb.append("################ CCB 看门狗 dump 结束 ################\n\n");

		// 走 System.out 输出
		System.out.print(sb);
		// The report is printed in one call and flushed right away, so it is visible even if the
		// process stays stuck.
		System.out.flush();
	}
}
