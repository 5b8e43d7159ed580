<?php
// Stands in for the server's upload script that uploadApplet posts to (see UploadThread). It keeps
// each posted "cu[]" file under its own name in folder "cf" below the folder that the environment
// variable UPLOAD_DIR names, and on "cm=done" joins the chunks ".[0]_name" to ".[count]_name" into
// "name" (the "cu" field) and removes them.
$dir = getenv('UPLOAD_DIR') . '/' . ($_POST['cf'] ?? '');
if (!is_dir($dir)) {
	mkdir($dir, 0777, true);
}
foreach ($_FILES['cu']['tmp_name'] ?? [] as $i => $tmp) {
	move_uploaded_file($tmp, $dir . '/' . $_FILES['cu']['name'][$i]);
}
if (($_POST['cm'] ?? '') === 'done') {
	$out = fopen($dir . '/' . $_POST['cu'], 'wb');
	for ($n = 0; $n <= (int) $_POST['count']; $n++) {
		$chunk = $dir . '/.[' . $n . ']_' . $_POST['cu'];
		fwrite($out, file_get_contents($chunk));
		unlink($chunk);
	}
	fclose($out);
}
