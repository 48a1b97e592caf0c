package com.ixlavio.cleos.ai

/**
 * 麦克风音源：按帧读出 [Short] PCM 样本。
 */
interface MicSource {

    /** 打开音源，返回是否成功。 */
    fun open(): Boolean

    /**
     * 读一帧 PCM 到 [buffer]。
     * @return 读到的样本数。
     */
    @Throws(InterruptedException::class)
    fun read(buffer: ShortArray): Int

    /** 关闭音源。 */
    fun close()

    /** 回拨音源；默认不做任何事。 */
    fun rewind() {}
}
