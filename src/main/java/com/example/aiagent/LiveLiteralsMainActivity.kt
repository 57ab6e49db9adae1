/*
 * Holds fixed UI texts, flags and a size as plain vals. The three Hidden flags are false, and
 * testingOn and testingOff hold the two Boolean values.
 */
package com.example.aiagent

/** Literals of the file screen and the model editor. */
object LiveLiteralsMainActivity {
    val contentDialogHidden = false
    val editDialogHidden = false
    val editSavedToast = "文件已保存"
    val analysisDialogHidden = false
    val analysisMessageRole = "user"
    val analysisMessagePrefix = "文件分析结果：\n"
    val analysisToast = "分析结果已添加到聊天"
    val errorTextFallback = "连接失败"
    val errorTextSize = 12
    val testingOn = true
    val testingOff = false
    val successToast = "连接成功"
    val failureToastPrefix = "连接失败: "
}
