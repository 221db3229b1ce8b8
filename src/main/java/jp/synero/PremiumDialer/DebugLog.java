/*
 * Provides empty logging hooks, so each DebugLog call does nothing beyond evaluating its
 * arguments.
 */
package jp.synero.PremiumDialer;

/**
 * デバッグ用のログ出力の呼び出し口です。いずれのメソッドも何も出力しません。
 */
class DebugLog {
	
	static void traceInstance(int hashCode) {
	}
	
	static void debug(String msg) {
	}

	static void verbose(String msg) {
	}

	static void warning(String msg) {
	}

	static void info(String msg) {
	}

	static void error(String msg) {
	}

	static void trace() {
	}
}
