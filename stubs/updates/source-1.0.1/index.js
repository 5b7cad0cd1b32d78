// What the Java side calls on the page.
function jqOnBackKey() {
    jq.exit();
}

function onJQMessage(appCode, userCode, content, sendTime) {
    document.getElementById("message").innerHTML = content;
}

function jqDiretLogin(user, password) {
    jq.setGlobalUserInfo(user, password);
}
