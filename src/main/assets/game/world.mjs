import "./vendor/three.mjs"; // placeholder: the web game is not part of these sources
