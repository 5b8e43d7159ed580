<?php
// Stands in for the upload script's old location, which the server has moved: answers 302 with the
// path of stubs/upload.php, or with its full address when asked as "moved.php?full".
header('Location: ' . (isset($_GET['full']) ? 'http://' . $_SERVER['HTTP_HOST'] : '') . '/upload.php');
