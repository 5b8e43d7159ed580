<?php
// Stands in for the upload script's old location, which the server has moved: answers 302 with the
// path of stubs/upload.php.
header('Location: /upload.php');
