package com.ixlavio.cleos.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixlavio.cleos.data.ModelProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The drafts of one endpoint editor (address, model, key), saved to the current TA through [vm]. */
class EndpointFields(
    private val vm: SettingsViewModel,
    private val target: EndpointTarget,
    private val scope: CoroutineScope,
    url: String,
    model: String,
) {
    var url by mutableStateOf(url)
    var model by mutableStateOf(model)
    var key by mutableStateOf("")
    var models by mutableStateOf<List<String>>(emptyList()); private set
    var note by mutableStateOf<String?>(null); private set
    var profileBusy by mutableStateOf(false); private set

    /** Takes a saved profile's address and model and saves them at once. */
    fun useProfile(profile: ModelProfile) {
        url = profile.baseUrl
        model = profile.model
        save()
    }

    fun save() {
        if (profileBusy) return
        profileBusy = true
        scope.launch {
            note = try {
                vm.saveEndpoint(target, url, model, key)
                key = ""
                "已保存。"
            } catch (e: Exception) {
                e.message ?: "没有保存成功"
            } finally {
                profileBusy = false
            }
        }
    }

    /** Asks the address for its models. */
    fun check() {
        scope.launch {
            note = try {
                models = vm.listModels(url, key)
                "连接成功，找到 ${models.size} 个模型。"
            } catch (e: Exception) {
                "连接失败：" + (e.message ?: e.javaClass.simpleName)
            }
        }
    }
}

/** The labels of the settings pages' buttons. */
class Strings(val labelUseProfile: String, val labelRename: String, val labelDelete: String) {
    companion object {
        private val zh = Strings("使用", "重命名", "删除")
        fun of(): Strings = zh
    }
}
