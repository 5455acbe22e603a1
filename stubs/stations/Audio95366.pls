[playlist]
File1=http://localhost:8765/audio/song1.wav
Title1=Song One
Length1=1
File2=http://localhost:8765/audio/song2.wav
Title2=Song Two
Length2=1
NumberOfEntries=2
Version=2
