/*
 * Counts user confirmations in an atomic counter. recording adds one, and getConfirmKeyNum returns
 * the count and resets it to zero in one atomic step.
 */
package com.fenbelor.aixcoder.module;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

/*
 * @desc ：用于统计用户确认的次数
*/

@Component
public class ConfirmKey {

    AtomicInteger confirmKey = new AtomicInteger();

    /**
     * 用户确认
     */
    public void recording() {
        confirmKey.addAndGet(1);
    }

    /**
     * 返回确认次数并清零，如果没有确认，返回0
     * @return 确认次数
     */
    public int getConfirmKeyNum() {
        return confirmKey.getAndSet(0);
    }
}
