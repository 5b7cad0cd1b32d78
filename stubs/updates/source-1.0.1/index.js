// Stand-in page package 1.0.1 that the stand-in update server (XmasServer) offers: the first page's script.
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
