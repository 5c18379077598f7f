/*
 * Maps numeric service error codes to display text, using a static table built the first time get
 * is called.
 */
package jaltetix.com.tw.health_consultant.modules;

import java.util.HashMap;

public class ErrorMessage {
    private static HashMap<Integer,String> errorMessage = null;
    private static void init(){
        errorMessage = new HashMap<Integer,String>();
        errorMessage.put(201, "\u5e10\u53f7\u4e0d\u5b58\u5728");
        errorMessage.put(202, "\u5e10\u53f7\u6216\u5bc6\u7801\u9519\u8bef");
        errorMessage.put(203, "\u5df2\u5728\u522b\u88c5\u7f6e\u767b\u5165");
        errorMessage.put(204, "\u5e10\u53f7\u672a\u5b8c\u6210\u6ce8\u518c\u7a0b\u5e8f");
        errorMessage.put(302, "\u67e5\u65e0\u8d44\u6599");
        errorMessage.put(303, "\u53c2\u6570\u4e0d\u8db3");
        errorMessage.put(401, "\u65e0\u6cd5\u8fde\u4e0a\u7f51\u8def\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");
        errorMessage.put(402, "\u65e0\u6cd5\u8fde\u4e0a\u4f3a\u670d\u5668\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");
        errorMessage.put(403, "\u4f3a\u670d\u5668\u56de\u5e94\u9519\u8bef\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");

    }
    /**
     * Builds the table on first use. A code outside its nine entries, such as 0 or 404, returns
     * null, so callers must handle a missing message.
     */
    public static String get(int errorCode){
        if(errorMessage == null)
            init();
        if(errorMessage.containsKey(errorCode)){
            return  errorMessage.get(errorCode);
        }
        return null;
    }
}
