package option.gad.core.util;

/**
 * 引数を受け取って結果を返す処理
 * 
 * @param <P> 引数の型
 * @param <R> 結果の型
 */
public interface Closure<P, R> {

	/**
	 * 処理を実行する
	 * 
	 * @param param 引数
	 * @return 結果
	 */
	R execute(P param);

}
